/**
 * Empty element type of SceneState.nodes.
 */
final class SceneNode {
}

/**
 * Empty element type of SceneState.entries.
 */
final class SceneEntry {
}

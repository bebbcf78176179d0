/**
 * Empty pool element of World.effects.
 */
final class Effect {
}

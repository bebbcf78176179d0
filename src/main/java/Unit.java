/**
 * Empty pool element of World.units.
 */
final class Unit {
}

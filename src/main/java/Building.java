/**
 * Empty pool element of World.buildings.
 */
final class Building {
}

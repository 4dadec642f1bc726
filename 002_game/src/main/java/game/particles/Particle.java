package game.particles;

/**
 * Marker interface for {@link game.Entity} types that are particles.
 */
public interface Particle
{
}

package at.solderia.android.registry;

/**
 * An interface which must be implemented by all Listener interfaces.
 */
public interface Listener {
}

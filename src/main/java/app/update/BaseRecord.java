package app.update;

/**
 * Empty base type that declares no members; UpdateInfo extends it.
 */
public abstract class BaseRecord {
}

package app.update;

/**
 * Empty base type that declares no members; DiagnosticRecord extends it.
 */
public abstract class BaseRecord {
}

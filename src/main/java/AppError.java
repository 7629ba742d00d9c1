/**
 * Unchecked Error subclass whose two constructors hand Error either a given message or an empty
 * one.
 */
public final class AppError extends Error {

  public AppError() {
    super("");
  }

  public AppError(String message) {
    super(message);
  }
}

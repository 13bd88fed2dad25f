package i.f.location.callback;

/**
 * Declares no methods. LocationServiceManager only stores it in its listener field.
 */
public interface LocationListener2 {
}

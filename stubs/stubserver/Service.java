package stubserver;

/**
 * A group of request handlers of the stand-in server; register hooks them in with
 * {@link StubServer#on}. StubServer's services() lists every service.
 */
public interface Service {
    void register(StubServer server);
}

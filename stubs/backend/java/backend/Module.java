// Stand-in for the organisation's HTTP API (test side): one area's endpoints.
package backend;

/** A group of endpoints; listed in Backend.modules(), registered once per server. */
public interface Module {
    /** Registers this module's paths: b.on("/path.do", req -> answer). Read state through b.store(). */
    void register(Backend b);
}

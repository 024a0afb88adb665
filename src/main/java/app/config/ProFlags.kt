package app.config

/**
 * In-memory pro status set by the pro check: "true", "false", or empty while unknown, when the
 * stored IS_PRO value is read instead.
 */
object ProFlags {
    var proStatus = ""
}

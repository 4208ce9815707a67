/**
 * Stand-in for the ln.base_util module: only the members ln.base_concurrency calls.
 */
module ln.base_util {
    exports ln.base_util;
}

/**
 * Utilities for Concurrency management ...
 *
 */

open module ln.base_concurrency {
	exports ln.base_concurrency;
	requires ln.base_util;
	// Annotations are needed only at compile time and are optional when running.
	requires static org.jetbrains.annotations;
}

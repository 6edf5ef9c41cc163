/**
 * Supplies one fixed frame delta, set once from a static method.
 */
interface ScreenConstants {
	int fixedFrameDelta = initFixedFrameDelta();

	static int initFixedFrameDelta() {
		return 142;
	}
}

interface ScreenConstants {
	/**
	 * Fixed at 142 when the interface is first initialized.
	 */
	int defaultValue = initDefaultValue();

	static int initDefaultValue() {
		return 142;
	}
}

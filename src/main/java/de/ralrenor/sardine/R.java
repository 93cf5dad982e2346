package de.ralrenor.sardine;

/**
 * @generated
 */
public final class R {
	/**
	 * @generated
	 */
	public static final class drawable {
		/**
		 * @generated
		 */
		public static final int ic_launcher = 0x7f020088;
	}
	/**
	 * @generated
	 */
	public static final class layout {
		/**
		 * @generated
		 */
		public static final int main = 0x7f03001e;
	}
	/**
	 * @generated
	 */
	public static final class string {
		/**
		 * @generated
		 */
		public static final int app_name = 0x7f040001;
		/**
		 * @generated
		 */
		public static final int hello = 0x7f040000;
	}
}

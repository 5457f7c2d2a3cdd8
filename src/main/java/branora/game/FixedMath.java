/*
 * Converts to and from 16.16 fixed point; mul and div widen to long to keep intermediate bits.
 */
package branora.game;

/**
 * 16.16 fixed point arithmetic.
 */
final class FixedMath {

	static int toFixed(int i) {
		return i << 16;
	}

	static int toInt(int f) {
		return f >> 16;
	}

	static int mul(int a, int b) {
		return (int) (((long) a * b) >> 16);
	}

	static int div(int a, int b) {
		return (int) (((long) a << 16) / b);
	}
}

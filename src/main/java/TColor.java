//Класс цвета символа
class TColor {
	public int R;
	public int G;
	public int B;

	/**
	 * Components go straight to Graphics.setColor, so keep each within 0 to 255.
	 */
	TColor(int r, int g, int b) {
		R = r;
		G = g;
		B = b;
	}
}

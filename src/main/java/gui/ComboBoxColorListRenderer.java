package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows the items of the colour-combination combo box: item i is the index of a combination,
 * drawn as its name followed by one swatch for each of its colours.
 */
public class ComboBoxColorListRenderer extends JLabel implements ListCellRenderer {

	private final int swatchSize = 10;
	private ArrayList<Color[]> colorArrays = new ArrayList<Color[]>();
	private ArrayList<String> names = new ArrayList<String>();

	/**
	 * The two arrays are parallel: combinations[i] is shown under names[i].
	 */
	public ComboBoxColorListRenderer(Color[][] combinations, String[] names) {
		for (int i = 0; i < combinations.length; i++)
			addColorCombination(combinations[i], names[i]);
		setOpaque(true);
		setHorizontalTextPosition(JLabel.LEADING);
	}

	/**
	 * The combo box items 0 .. n-1, one for each combination.
	 */
	public static Integer[] getIntList(int n) {
		Integer[] list = new Integer[n];
		for (int i = 0; i < n; i++)
			list[i] = i;
		return list;
	}

	/**
	 * Every combination in item order, the added ones included.
	 */
	public Color[][] getColorArrays() {
		return colorArrays.toArray(new Color[colorArrays.size()][]);
	}

	public void addColorCombination(Color[] colors, String name) {
		colorArrays.add(colors);
		names.add(name);
	}

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		int item = (Integer) value;
		final Color[] colors = colorArrays.get(item);
		setText(names.get(item));
		setIcon(new Icon() {
			public int getIconWidth() {
				return colors.length * (swatchSize + 2);
			}

			public int getIconHeight() {
				return swatchSize;
			}

			public void paintIcon(Component c, Graphics g, int x, int y) {
				for (int i = 0; i < colors.length; i++) {
					g.setColor(colors[i]);
					g.fillRect(x + i * (swatchSize + 2), y, swatchSize, swatchSize);
				}
			}
		});
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}
		return this;
	}
}

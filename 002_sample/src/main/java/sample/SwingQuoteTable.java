package sample;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * The message table: one row per field, with the field's icon and fid, its name and its value.
 */
public class SwingQuoteTable extends JTable
{
	/**
	 * The first column's cell: the field id and the icon drawn beside it.
	 */
	public static class FidCell
	{
		public short fid;
		public Icon icon;

		FidCell(short fid, Icon icon)
		{
			this.fid = fid;
			this.icon = icon;
		}
	}

	private final DefaultTableModel model = new DefaultTableModel(new Object[] {"FID", "Name", "Value"}, 0)
	{
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}
	};

	public SwingQuoteTable()
	{
		setModel(model);
		getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer()
		{
			protected void setValue(Object value)
			{
				FidCell cell = (FidCell) value;
				setIcon(cell == null ? null : cell.icon);
				setText(cell == null ? "" : String.valueOf(cell.fid));
			}
		});
	}

	public void setRowCount(int rowCount)
	{
		model.setRowCount(rowCount);
	}

	public void setRow(int row, short fid, Icon icon, String name, String value)
	{
		model.setValueAt(new FidCell(fid, icon), row, 0);
		model.setValueAt(name, row, 1);
		model.setValueAt(value, row, 2);
	}

	public FidCell getFidCellAt(int row, int column)
	{
		return (FidCell) getValueAt(row, column);
	}
}

/*
 * Three tick states; next() cycles selected, deselected, indeterminate, then back to selected.
 */
package GUI;

enum TristateState
{
	SELECTED
	{
		public TristateState next()
		{
			return DESELECTED;
		}
	},
	INDETERMINATE
	{
		public TristateState next()
		{
			return SELECTED;
		}
	},
	DESELECTED
	{
		public TristateState next()
		{
			return INDETERMINATE;
		}
	};

	public abstract TristateState next();
}

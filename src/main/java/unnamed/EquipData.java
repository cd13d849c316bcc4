/*
 * Builds per-level stat tables for an equipment item from a record in a shared static DataTable,
 * tracks which level is current, and persists that state to a DataStream. load picks the database
 * from category, reads the record keyed by id, and uses kind to choose one of four ten-row table
 * layouts. Row 0 comes from base record values and rows 1–9 from growth fields. setLevel and
 * refreshStats move the current-row array and sellPrice to another row, and the getters read that
 * row.
 * writeState and readState must keep one field order, and copyTo makes snapshots that share the
 * tables.
 */
package unnamed;

import java.io.IOException;

public class EquipData extends Equipment {
	/**
	 * Row index into the ten-row tables; setLevel caps it at 9.
	 */
	public int level;
	/**
	 * Level held before the last increase, put back by setLevel(false, ...).
	 */
	public int savedLevel;

	private int[][] kindOneTable;
	/**
	 * After load or refreshStats this is the same array object as a table row, not a copy.
	 */
	private int[] kindOneRow;
	private int[][] kindTwoTable;
	private int[] kindTwoRow;
	private int[][] kindThreeTable;
	/**
	 * Unlike the other current rows, this one holds its own copy of table values, so restoreStat,
	 * setCooldown and resetSlot change it without touching the table.
	 */
	private int[] kindThreeRow;
	/**
	 * Set by the kind 1–2 and 5–7 loaders, and persisted as a short for kinds 1 and 5–7.
	 */
	private int bonus = 0;
	private int[][] kindFourTable;
	private int[] kindFourRow;
	public int flags;
	/**
	 * Starts at -1; within this class it is only carried over by copyTo.
	 */
	public int cursor = -1;

	/**
	 * Shared by every instance: openDatabase replaces it and closeDatabase clears it, so load
	 * reads whichever table was opened last.
	 */
	public static DataTable database;

	public EquipData(int id) {
		// Only sets the record key; the tables stay null until load or readState runs.
		this.id = id;
	}

	public EquipData() {
	}

	/**
	 * Categories 3 and 1 reopen the matching database before reading, and any other category reads
	 * whatever database is already open. The icon and description columns also depend on category
	 * (28 and 31 for 3, 24 and 27 for 1), while name, kind and duration always come from columns
	 * 1–3.
	 */
	public void load() {
		Object object = null;
		if (super.category == 3) {
			EquipData
				.openDatabase(0);
		} else if (super.category == 1) {
			EquipData
				.openDatabase(1);
		}
		// Records are keyed by id as a decimal string, so id 1203 looks up "1203".
		String[] fields =
			EquipData.database.getRow(new StringBuffer()
				.append("").append(super.id).toString());
		if (super.category == 3)
			super.iconPath = fields[28];
		else if (super.category == 1)
			super.iconPath = fields[24];
		super.description = fields[super.category == 3 ? 31 : 27];
		super.name = fields[1];
		this.kind = Integer.parseInt(fields[2]);
		this.duration = Integer.parseInt(fields[3]);
		// Each case allocates ten rows, one per level 0–9, before its loader fills them.
		switch (this.kind) {
		case 1:
		case 2:
			this.kindOneTable = new int[10][7];
			this.kindOneRow = new int[7];
			loadKindOne(fields);
			break;
		case 3:
		case 4:
			this.kindTwoTable = new int[10][6];
			this.kindTwoRow = new int[6];
			loadKindTwo(fields);
			break;
		case 5:
		case 6:
		case 7:
			this.kindThreeTable = new int[10][9];
			this.kindThreeRow = new int[9];
			loadKindThree(fields);
			break;
		case 8:
			this.kindFourTable = new int[10][9];
			this.kindFourRow = new int[9];
			loadKindFour(fields);
			break;
		}
	}

	/**
	 * Maps 0 and 1 to two fixed paths. If DataTable.open throws, the stack trace is printed and
	 * the previous database reference stays assigned.
	 */
	public static void openDatabase(int type) {
		String path = null;
		switch (type) {
		case 0:
			path = "/data/chzhb.db";
			break;
		case 1:
			path = "/data/rzhb.db";
			break;
		}
		try {
			EquipData.database = DataTable.open(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void closeDatabase() {
		// Nulling the reference after closing makes a second call do nothing.
		if (EquipData.database != null) {
			EquipData.database.close();
			EquipData.database = null;
		}
	}

	/**
	 * Adds delta to column 1 of the kind-three current row, then clamps it to the range 0 through
	 * the current level's table value. With a table value of 50 and a current 45, delta 10 gives
	 * 55, clamped to 50; delta -60 gives 0.
	 */
	public void restoreStat(int delta) {
		int[] current = currentRow();
		this.kindThreeRow[1] += delta;
		if (this.kindThreeRow[1] > current[1])
			this.kindThreeRow[1] = current[1];
		if (this.kindThreeRow[1] < 0)
			this.kindThreeRow[1] = 0;
	}

	// Row 0 holds the base values; the other rows are derived per level.
	private void loadKindOne(String[] fields) {
		for (int i = 0; i < this.kindOneTable.length; i++) {
			if (i == 0) {
				this.kindOneTable[0][0] = Integer.parseInt(fields[4]);
				this.kindOneTable[0][1] = Integer.parseInt(fields[6]);
				this.kindOneTable[0][2] = Integer.parseInt(fields[7]);
				this.kindOneTable[0][3] = Integer.parseInt(fields[17]);
				// One scaled value goes into both price and row 0 column 4: base × (100 −
				// (Fighter.reduction + SmsNoteMenu.discount)) / 100 with integer division. A base
				// of 600 with a combined 20 gives 480. Rows 1–9 store the unscaled field.
				this.price =
					this.kindOneTable[0][4] =
						Integer.parseInt(fields[18])
							* (100 - (Fighter.reduction + SmsNoteMenu.discount))
							/ 100;
				this.kindOneTable[0][5] = Integer.parseInt(fields[19]);
				this.kindOneTable[0][6] = Integer.parseInt(fields[25]);
			} else {
				// Linear growth from row 0: row i = row 0 + step × i, so base 40 with step 5 gives
				// 45 at row 1 and 85 at row 9.
				this.kindOneTable[i][0] =
					this.kindOneTable[0][0] + Integer.parseInt(fields[5])
						* i;
				this.kindOneTable[i][1] = Integer.parseInt(fields[6]);
				this.kindOneTable[i][2] =
					this.kindOneTable[0][2] + Integer.parseInt(fields[8])
						* i;
				this.kindOneTable[i][3] = Integer.parseInt(fields[17]);
				this.kindOneTable[i][4] = Integer.parseInt(fields[18]);
				// Accumulating growth whose increment rises by fields[21] each row. With row 0 =
				// 100, fields[20] = 10 and fields[21] = 5, rows 1–3 are 110, 125, 145. This column
				// feeds sellPrice.
				this.kindOneTable[i][5] =
					this.kindOneTable[i - 1][5]
						+ (Integer.parseInt(fields[20]) + (i - 1)
							* Integer.parseInt(fields[21]));
				// The multiplier is i − 1, so row 1 equals row 0 and growth starts at row 2.
				this.kindOneTable[i][6] =
					this.kindOneTable[0][6] + Integer.parseInt(fields[26])
						* (i - 1);
			}
		}
		this.bonus = Integer.parseInt(fields[23]);
		this.waitTime = Integer.parseInt(fields[22]);
		// Sell price and the current row start at level 0; the current row is the row 0 array
		// itself.
		this.sellPrice = this.kindOneTable[0][5];
		this.kindOneRow = this.kindOneTable[0];
	}

	private void loadKindTwo(String[] fields) {
		for (int i = 0; i < this.kindTwoTable.length; i++) {
			if (i == 0) {
				this.kindTwoTable[i][0] = Integer.parseInt(fields[9]);
				this.kindTwoTable[i][1] = Integer.parseInt(fields[12]);
				this.kindTwoTable[i][2] = Integer.parseInt(fields[15]);
				// Same scaling as in the other loaders, applied to column 3 here.
				this.price =
					this.kindTwoTable[0][3] =
						Integer.parseInt(fields[18])
							* (100 - (Fighter.reduction + SmsNoteMenu.discount))
							/ 100;
				this.kindTwoTable[i][4] = Integer.parseInt(fields[19]);
				this.kindTwoTable[i][5] = Integer.parseInt(fields[25]);
			} else {
				// Columns 0, 1 and 4 accumulate with increments that rise each row, as sellPrice
				// does in the seven-column table.
				this.kindTwoTable[i][0] =
					this.kindTwoTable[i - 1][0]
						+ (Integer.parseInt(fields[10]) + (i - 1)
							* Integer.parseInt(fields[11]));
				this.kindTwoTable[i][1] =
					this.kindTwoTable[i - 1][1]
						+ (Integer.parseInt(fields[13]) + (i - 1)
							* Integer.parseInt(fields[14]));
				// Fixed step per row, so this column grows linearly: row i = row 0 + fields[16] ×
				// i.
				this.kindTwoTable[i][2] =
					this.kindTwoTable[i - 1][2] + Integer.parseInt(fields[16]);
				this.kindTwoTable[i][3] = Integer.parseInt(fields[18]);
				this.kindTwoTable[i][4] =
					this.kindTwoTable[i - 1][4]
						+ (Integer.parseInt(fields[20]) + (i - 1)
							* Integer.parseInt(fields[21]));
				this.kindTwoTable[i][5] =
					this.kindTwoTable[0][5]
						+ Integer.parseInt(fields[26]) * (i - 1);
			}
		}
		this.waitTime = Integer.parseInt(fields[22]);
		// Column 4 carries the sell price in this layout.
		this.sellPrice = this.kindTwoTable[0][4];
		this.kindTwoRow = this.kindTwoTable[0];
	}

	private void loadKindThree(String[] fields) {
		for (int i = 0; i < this.kindThreeTable.length; i++) {
			if (i == 0) {
				this.kindThreeTable[0][0] = Integer.parseInt(fields[4]);
				this.kindThreeTable[0][1] = Integer.parseInt(fields[12]);
				this.kindThreeTable[0][2] = Integer.parseInt(fields[10]);
				this.kindThreeTable[0][3] = Integer.parseInt(fields[7]);
				this.kindThreeTable[0][4] = Integer.parseInt(fields[14]);
				this.price =
					this.kindThreeTable[0][6] =
						Integer.parseInt(fields[22])
							* (100 - (Fighter.reduction + SmsNoteMenu.discount))
							/ 100;
				// Column 5 is never filled from the record and stays 0 in the table; only
				// setCooldown writes it, and only in the current row.
				this.kindThreeTable[0][7] = Integer.parseInt(fields[23]);
				this.kindThreeTable[0][8] = Integer.parseInt(fields[29]);
			} else {
				this.kindThreeTable[i][0] =
					this.kindThreeTable[i - 1][0]
						+ (Integer.parseInt(fields[5]) + (i - 1)
							* Integer.parseInt(fields[6]));
				// Columns 1 and 2 grow linearly from row 0, while columns 3, 4 and 6 repeat base
				// record values in every row.
				this.kindThreeTable[i][1] =
					this.kindThreeTable[0][1]
						+ Integer.parseInt(fields[13]) * i;
				this.kindThreeTable[i][2] =
					this.kindThreeTable[0][2]
						+ Integer.parseInt(fields[11]) * i;
				this.kindThreeTable[i][3] = Integer.parseInt(fields[7]);
				this.kindThreeTable[i][4] = Integer.parseInt(fields[14]);
				this.kindThreeTable[i][6] = Integer.parseInt(fields[22]);
				// Column 7 accumulates with rising increments and becomes the sell price.
				this.kindThreeTable[i][7] =
					this.kindThreeTable[i - 1][7]
						+ (Integer.parseInt(fields[24]) + (i - 1)
							* Integer.parseInt(fields[25]));
				this.kindThreeTable[i][8] =
					this.kindThreeTable[0][8]
						+ Integer.parseInt(fields[30]) * (i - 1);
			}
		}
		this.waitTime = Integer.parseInt(fields[26]);
		this.bonus = Integer.parseInt(fields[27]);
		this.sellPrice = this.kindThreeTable[0][7];
		// Copies values instead of aliasing row 0, so later edits to the current row leave the
		// table intact.
		for (int i = 0; i < this.kindThreeRow.length; i++)
			this.kindThreeRow[i] = this.kindThreeTable[0][i];
	}

	private void loadKindFour(String[] fields) {
		for (int i = 0; i < this.kindFourTable.length; i++) {
			if (i == 0) {
				// This column order fixes what each getter reads: getLuck uses column 0, getMagic
				// column 1 and getSpeed column 4.
				this.kindFourTable[i][0] = Integer.parseInt(fields[15]);
				this.kindFourTable[i][1] = Integer.parseInt(fields[18]);
				this.kindFourTable[i][2] = Integer.parseInt(fields[10]);
				this.kindFourTable[i][3] = Integer.parseInt(fields[12]);
				this.kindFourTable[i][4] = Integer.parseInt(fields[20]);
				this.kindFourTable[i][5] = Integer.parseInt(fields[8]);
				this.price =
					this.kindFourTable[i][6] =
						Integer.parseInt(fields[22])
							* (100 - (Fighter.reduction + SmsNoteMenu.discount))
							/ 100;
				this.kindFourTable[i][7] = Integer.parseInt(fields[23]);
				this.kindFourTable[i][8] = Integer.parseInt(fields[29]);
			} else {
				// Columns 0, 2 and 7 accumulate with rising increments. Columns 1, 3, 4 and 5 grow
				// linearly from row 0, and column 6 holds the unscaled base in rows 1–9.
				this.kindFourTable[i][0] =
					this.kindFourTable[i - 1][0]
						+ (Integer.parseInt(fields[16]) + (i - 1)
							* Integer.parseInt(fields[17]));
				this.kindFourTable[i][1] =
					this.kindFourTable[0][1]
						+ Integer.parseInt(fields[19]) * i;
				this.kindFourTable[i][2] =
					this.kindFourTable[i - 1][2]
						+ (Integer.parseInt(fields[10]) + (i - 1)
							* Integer.parseInt(fields[11]));
				this.kindFourTable[i][3] =
					this.kindFourTable[0][3]
						+ Integer.parseInt(fields[13]) * i;
				this.kindFourTable[i][4] =
					this.kindFourTable[0][4]
						+ Integer.parseInt(fields[21]) * i;
				this.kindFourTable[i][5] =
					this.kindFourTable[0][5] + Integer.parseInt(fields[9])
						* i;
				this.kindFourTable[i][6] = Integer.parseInt(fields[22]);
				this.kindFourTable[i][7] =
					this.kindFourTable[i - 1][7]
						+ (Integer.parseInt(fields[24]) + (i - 1)
							* Integer.parseInt(fields[25]));
				this.kindFourTable[i][8] =
					this.kindFourTable[0][8]
						+ Integer.parseInt(fields[30]) * (i - 1);
			}
		}
		this.waitTime = Integer.parseInt(fields[26]);
		this.sellPrice = this.kindFourTable[0][7];
		this.kindFourRow = this.kindFourTable[0];
	}

	/**
	 * Returns the table row for the current level, not the current-row array; kinds without a case
	 * give null.
	 */
	public int[] currentRow() {
		int[] row = null;
		switch (this.kind) {
		case 1:
			return this.kindOneTable[this.level];
		case 5:
		case 6:
		case 7:
			return this.kindThreeTable[this.level];
		case 3:
		case 4:
			return this.kindTwoTable[this.level];
		case 8:
			return this.kindFourTable[this.level];
		}
		return row;
	}

	/**
	 * Like currentRow but for any index; values above 9 become 9, so 12 reads the last row.
	 */
	public int[] rowAt(int index) {
		int[] row = null;
		if (index > 9)
			index = 9;
		switch (this.kind) {
		case 1:
			return this.kindOneTable[index];
		case 5:
		case 6:
		case 7:
			return this.kindThreeTable[index];
		case 3:
		case 4:
			return this.kindTwoTable[index];
		case 8:
			return this.kindFourTable[index];
		}
		return row;
	}

	/**
	 * Returns the current-row array. For kinds 5–7 it can differ from the table row after
	 * restoreStat, setCooldown or resetSlot.
	 */
	public int[] currentStats() {
		int[] stats = null;
		switch (this.kind) {
		case 1:
			return this.kindOneRow;
		case 5:
		case 6:
		case 7:
			return this.kindThreeRow;
		case 3:
		case 4:
			return this.kindTwoRow;
		case 8:
			return this.kindFourRow;
		}
		return stats;
	}

	/**
	 * With increase true, the level is set to amount, not raised by it, capped at 9, and the old
	 * level is remembered. At level 9 only savedLevel changes. With increase false and a level of
	 * at least 1, the saved level returns. Example: from level 2, setLevel(true, 5) gives level 5
	 * with 2 saved, and setLevel(false, 0) then gives level 2.
	 */
	public void setLevel(boolean increase, short amount) {
		if (increase) {
			if (this.level < 9) {
				this.savedLevel = this.level;
				this.level = amount;
				if (this.level > 9)
					this.level = 9;
				refreshStats();
			} else {
				this.savedLevel = this.level;
			}
		} else if (this.level >= 1) {
			this.level = this.savedLevel;
			refreshStats();
		}
	}

	/**
	 * Changes this object's level too, then returns a separate copy at the new level.
	 */
	public EquipData withLevel(boolean increase, short amount) {
		setLevel(increase, amount);
		EquipData snapshot = new EquipData();
		copyTo(snapshot);
		return snapshot;
	}

	/**
	 * Points the current row and sellPrice at the level's table row. Kinds 5–7 instead copy into
	 * their own row array, creating it when null.
	 */
	private void refreshStats() {
		switch (this.kind) {
		case 1:
			this.kindOneRow = this.kindOneTable[this.level];
			this.sellPrice = this.kindOneTable[this.level][5];
			break;
		case 5:
		case 6:
		case 7:
			if (this.kindThreeRow == null)
				this.kindThreeRow = new int[9];
			for (int i = 0; i < this.kindThreeRow.length; i++)
				this.kindThreeRow[i] = this.kindThreeTable[this.level][i];
			this.sellPrice = this.kindThreeTable[this.level][7];
			break;
		case 3:
		case 4:
			this.kindTwoRow = this.kindTwoTable[this.level];
			this.sellPrice = this.kindTwoTable[this.level][4];
			break;
		case 8:
			this.kindFourRow = this.kindFourTable[this.level];
			this.sellPrice = this.kindFourTable[this.level][7];
			break;
		}
	}

	/**
	 * Order: category, name, description, level, flags, kind, id, iconPath, sellPrice, then a short
	 * bonus for kinds 1 and 5–7, then the ten table rows row by row and the current row. readState
	 * reads the same sequence, so the two must change together.
	 */
	public void writeState(DataStream stream) throws IOException {
		stream.writeInt(super.category);
		stream.writeString(super.name);
		stream.writeString(super.description);
		stream.writeInt(this.level);
		stream.writeInt(this.flags);
		stream.writeInt(this.kind);
		stream.writeInt(super.id);
		stream.writeString(super.iconPath);
		stream.writeInt(super.sellPrice);
		switch (this.kind) {
		case 1:
			stream.writeShort(this.bonus);
			writeKindOne(stream);
			break;
		case 3:
		case 4:
			writeKindTwo(stream);
			break;
		case 5:
		case 6:
		case 7:
			stream.writeShort(this.bonus);
			writeKindThree(stream);
			break;
		case 8:
			writeKindFour(stream);
			break;
		}
	}

	private void writeKindOne(DataStream stream) throws IOException {
		for (int i = 0; i < this.kindOneTable.length; i++) {
			for (int j = 0; j < this.kindOneTable[i].length; j++)
				stream.writeInt(this.kindOneTable[i][j]);
		}
		for (int i = 0; i < this.kindOneRow.length; i++)
			stream.writeInt(this.kindOneRow[i]);
	}

	private void writeKindTwo(DataStream stream) throws IOException {
		for (int i = 0; i < this.kindTwoTable.length; i++) {
			for (int j = 0; j < this.kindTwoTable[i].length; j++)
				stream.writeInt(this.kindTwoTable[i][j]);
		}
		for (int i = 0; i < this.kindTwoRow.length; i++)
			stream.writeInt(this.kindTwoRow[i]);
	}

	private void writeKindThree(DataStream stream) throws IOException {
		// A null table writes neither the table nor the row.
		if (this.kindThreeTable == null)
			return;
		for (int i = 0; i < this.kindThreeTable.length; i++) {
			for (int j = 0; j < this.kindThreeTable[i].length; j++)
				stream.writeInt(this.kindThreeTable[i][j]);
		}
		for (int i = 0; i < this.kindThreeRow.length; i++)
			stream.writeInt(this.kindThreeRow[i]);
	}

	private void writeKindFour(DataStream stream) throws IOException {
		// The null checks in the loop conditions make a missing table or row write nothing.
		for (int i = 0; this.kindFourTable != null
			&& i < this.kindFourTable.length; i++) {
			for (int j = 0; j < this.kindFourTable[i].length; j++)
				stream.writeInt(this.kindFourTable[i][j]);
		}
		for (int i = 0; this.kindFourRow != null
			&& i < this.kindFourRow.length; i++)
			stream.writeInt(this.kindFourRow[i]);
	}

	/**
	 * Allocates fresh arrays sized for the kind before reading, so earlier tables on this object
	 * are dropped. The bonus short comes before the table data, matching writeState.
	 */
	public void readState(DataStream stream) throws IOException {
		super.category = stream.readInt();
		super.name = stream.readString();
		super.description = stream.readString();
		this.level = stream.readInt();
		this.flags = stream.readInt();
		this.kind = stream.readInt();
		super.id = stream.readInt();
		super.iconPath = stream.readString();
		super.sellPrice = stream.readInt();
		switch (this.kind) {
		case 1:
			this.kindOneTable = new int[10][7];
			this.kindOneRow = new int[7];
			this.bonus = stream.readShort();
			readKindOne(stream);
			break;
		case 3:
		case 4:
			this.kindTwoTable = new int[10][6];
			this.kindTwoRow = new int[6];
			readKindTwo(stream);
			break;
		case 5:
		case 6:
		case 7:
			this.kindThreeTable = new int[10][9];
			this.kindThreeRow = new int[9];
			this.bonus = stream.readShort();
			readKindThree(stream);
			break;
		case 8:
			this.kindFourTable = new int[10][9];
			this.kindFourRow = new int[9];
			readKindFour(stream);
			break;
		}
	}

	private void readKindOne(DataStream stream) throws IOException {
		for (int i = 0; i < this.kindOneTable.length; i++) {
			for (int j = 0; j < this.kindOneTable[i].length; j++)
				this.kindOneTable[i][j] = stream.readInt();
		}
		for (int i = 0; this.kindOneRow != null
			&& i < this.kindOneRow.length; i++)
			this.kindOneRow[i] = stream.readInt();
	}

	private void readKindTwo(DataStream stream) throws IOException {
		for (int i = 0; this.kindTwoTable != null
			&& i < this.kindTwoTable.length; i++) {
			for (int j = 0; j < this.kindTwoTable[i].length; j++)
				this.kindTwoTable[i][j] = stream.readInt();
		}
		for (int i = 0; this.kindTwoRow != null
			&& i < this.kindTwoRow.length; i++)
			this.kindTwoRow[i] = stream.readInt();
	}

	private void readKindThree(DataStream stream) throws IOException {
		for (int i = 0; this.kindThreeTable != null
			&& i < this.kindThreeTable.length; i++) {
			for (int j = 0; j < this.kindThreeTable[i].length; j++)
				this.kindThreeTable[i][j] = stream.readInt();
		}
		for (int i = 0; this.kindThreeRow != null
			&& i < this.kindThreeRow.length; i++)
			this.kindThreeRow[i] = stream.readInt();
	}

	private void readKindFour(DataStream stream) throws IOException {
		for (int i = 0; this.kindFourTable != null
			&& i < this.kindFourTable.length; i++) {
			for (int j = 0; j < this.kindFourTable[i].length; j++)
				this.kindFourTable[i][j] = stream.readInt();
		}
		for (int i = 0; this.kindFourRow != null
			&& i < this.kindFourRow.length; i++)
			this.kindFourRow[i] = stream.readInt();
	}

	/**
	 * Drops every table and current-row reference; load or readState builds them again.
	 */
	public void clearLevels() {
		this.kindOneTable = null;
		this.kindTwoTable = null;
		this.kindThreeTable = null;
		this.kindFourTable = null;
		this.kindOneRow = null;
		this.kindTwoRow = null;
		this.kindThreeRow = null;
		this.kindFourRow = null;
	}

	/**
	 * Resets one current-row column to the level's table value. For kinds 5–7, slot 1 restores
	 * column 2 and slot 2 restores column 1; for kind 8, slots 0, 1 and 2 restore columns 0, 2 and
	 * 3. Other slots and kinds change nothing.
	 */
	public void resetSlot(int slot) {
		int[] base = currentRow();
		switch (this.kind) {
		case 5:
		case 6:
		case 7:
			switch (slot) {
			case 1:
				this.kindThreeRow[2] = base[2];
				break;
			case 2:
				this.kindThreeRow[1] = base[1];
				break;
			}
			break;
		case 8:
			switch (slot) {
			case 0:
				this.kindFourRow[0] = base[0];
				break;
			case 1:
				this.kindFourRow[2] = base[2];
				break;
			case 2:
				this.kindFourRow[3] = base[3];
				break;
			}
			break;
		}
	}

	public int getBonus() {
		return this.bonus;
	}

	/**
	 * Reads current-row column 0; kinds other than 1 and 5–7 return 0.
	 */
	public int getAttack() {
		switch (this.kind) {
		case 1:
			return this.kindOneRow[0];
		case 5:
		case 6:
		case 7:
			return this.kindThreeRow[0];
		}
		return 0;
	}

	/**
	 * Column 1 for kinds 1 and 5–7, so for kinds 5–7 it shows the value restoreStat adjusts.
	 */
	public int getDefense() {
		switch (this.kind) {
		case 1:
			return this.kindOneRow[1];
		case 5:
		case 6:
		case 7:
			return this.kindThreeRow[1];
		}
		return 0;
	}

	/**
	 * Column 2 of the six-column row or column 4 of the kind-8 row; other kinds return 0.
	 */
	public int getSpeed() {
		switch (this.kind) {
		case 3:
		case 4:
			return this.kindTwoRow[2];
		case 8:
			return this.kindFourRow[4];
		}
		return 0;
	}

	public int getMagic() {
		switch (this.kind) {
		case 3:
		case 4:
			return this.kindTwoRow[1];
		case 8:
			return this.kindFourRow[1];
		}
		return 0;
	}

	public int getLuck() {
		switch (this.kind) {
		case 3:
		case 4:
			return this.kindTwoRow[0];
		case 8:
			return this.kindFourRow[0];
		}
		return 0;
	}

	/**
	 * Writes column 5 of the kind-three current row, which the loaders never fill from the record.
	 */
	public void setCooldown(int value) {
		this.kindThreeRow[5] = value;
	}

	/**
	 * Tables are shared by reference, but current rows are copied element by element into the
	 * target's own arrays, created when missing. Edits to the copy's rows therefore do not reach
	 * this object.
	 */
	public void copyTo(EquipData target) {
		target.kind = this.kind;
		target.level = this.level;
		target.kindOneTable = this.kindOneTable;
		if (target.kindOneRow == null)
			target.kindOneRow = new int[7];
		if (this.kindOneRow != null)
			System.arraycopy(this.kindOneRow, 0, target.kindOneRow, 0,
				this.kindOneRow.length);
		target.kindTwoTable = this.kindTwoTable;
		if (target.kindTwoRow == null)
			target.kindTwoRow = new int[6];
		if (this.kindTwoRow != null)
			System.arraycopy(this.kindTwoRow, 0, target.kindTwoRow, 0,
				this.kindTwoRow.length);
		target.kindThreeTable = this.kindThreeTable;
		if (target.kindThreeRow == null)
			target.kindThreeRow = new int[9];
		if (this.kindThreeRow != null)
			System.arraycopy(this.kindThreeRow, 0, target.kindThreeRow,
				0, this.kindThreeRow.length);
		target.bonus = this.bonus;
		target.kindFourTable = this.kindFourTable;
		if (target.kindFourRow == null)
			target.kindFourRow = new int[9];
		if (this.kindFourRow != null)
			System.arraycopy(this.kindFourRow, 0, target.kindFourRow, 0,
				this.kindFourRow.length);
		target.flags = this.flags;
		target.cursor = this.cursor;
		target.duration = this.duration;
		target.category = super.category;
		// The copy's id carries the level on top of the base id.
		target.id = super.id + 100 * this.level;
		target.iconPath = super.iconPath;
		target.name = super.name;
		target.description = super.description;
		target.price = super.price;
		target.sellPrice = super.sellPrice;
		target.rate = super.rate;
		target.waitTime = super.waitTime;
		target.extra = super.extra;
		target.extraTwo = super.extraTwo;
	}

	/**
	 * save and serialize both delegate to writeState, so they produce identical output.
	 */
	public void save(DataStream stream) throws IOException {
		writeState(stream);
	}

	public void writeStateCopy(DataStream stream) throws IOException {
		writeState(stream);
	}

	/**
	 * restore and deserialize both delegate to readState and expect writeState's layout.
	 */
	public void restore(DataStream stream) throws IOException {
		readState(stream);
	}

	public void readStateCopy(DataStream stream) throws IOException {
		readState(stream);
	}
}

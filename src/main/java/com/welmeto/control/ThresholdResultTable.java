/*
 * Builds a vertical LinearLayout table with a header row holding frequency, standard and one
 * column per band, then one row per Row whose cells show the value, an optional difference badge
 * and an optional note. The build overloads only fill in a default frequency tag and reuse the
 * band titles as spoken names. fromRecord converts saved frequency rows into two ear columns and
 * calls the same builder. Header and value rows use the same zero-width weights (1, 0.8 and 1.3
 * per band), so the columns line up.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Builds the per-frequency threshold result table, also for saved records. */
final class ThresholdResultTable {
	static final int INK = 0xff172a31;
	static final int MUTED = 0xff71808c;
	static final int SOFT = 0xfff1f8f8;
	static final int STANDARD_FILL = 0xfff4f8f7;
	static final int LEFT_TITLE = 0xff155795;
	static final int RIGHT_TITLE = 0xff98501e;
	static final int NO_RESPONSE = 0xffbc6c12;

	/**
	 * One result cell: spoken replaces value in the accessibility text and defaults to value,
	 * comparison drives the difference badge when not null, and note is shown under the value.
	 */
	static final class Cell {
		final String value;
		final String spoken;
		final FittingRecordPresentation.EarResult comparison;
		final String note;
		final String chipTag;
		final boolean noResponse;
		Cell(String value, FittingRecordPresentation.EarResult comparison,
				String note, String chipTag, boolean noResponse) {
			this(value, comparison, note, chipTag, noResponse, value);
		}
		Cell(String value, FittingRecordPresentation.EarResult comparison,
				String note, String chipTag, boolean noResponse, String spoken) {
			this.value = value;
			this.spoken = spoken;
			this.comparison = comparison;
			this.note = note;
			this.chipTag = chipTag;
			this.noResponse = noResponse;
		}
	}

	static final class Row {
		final int frequency;
		final String standard;
		final Cell[] cells;
		Row(int frequency, String standard, Cell... cells) {
			this.frequency = frequency;
			this.standard = standard;
			this.cells = cells;
		}
	}

	static LinearLayout build(Context context, int language, String[] bands,
			int[] bandColors, List<Row> rows) {
		return build(context, language, bands, bandColors, rows,
				"threshold.result.frequency");
	}

	static LinearLayout build(Context context, int language, String[] bands,
			int[] bandColors, List<Row> rows, String frequencyTag) {
		return build(context, language, bands, bandColors, rows,
				frequencyTag, bands);
	}

	/**
	 * bandColors and spokenBands must be at least as long as bands and as each row's cells, since
	 * all three are indexed by the same position.
	 */
	static LinearLayout build(Context context, int language, String[] bands,
			int[] bandColors, List<Row> rows, String frequencyTag,
			String[] spokenBands) {
		float density = context.getResources().getDisplayMetrics().density;
		boolean large = FittingSetupView.large(context);
		LinearLayout table = new LinearLayout(context);
		table.setOrientation(LinearLayout.VERTICAL);
		table.setTag("threshold.result.table");

		LinearLayout header = row(context);
		header.setBackgroundColor(SOFT);
		header.addView(label(context, AppText.translate("频点 Hz", language), 12, MUTED,
				true), weight(1f));
		header.addView(label(context, AppText.translate("标准值", language), 12, MUTED,
				true), weight(0.8f));
		for (int i = 0; i < bands.length; i++) {
			header.addView(label(context, bands[i], 12, bandColors[i], true),
					weight(1.3f));
		}
		table.addView(header);

		// line counts rows from 0, so the tinted ones have an odd index.
		int line = 0;
		for (Row row : rows) {
			LinearLayout values = row(context);
			int padding = Math.round(3f * density);
			values.setPadding(0, padding, 0, padding);
			// Every second row gets a light stripe.
			if ((line++ & 1) != 0) {
				values.setBackgroundColor(0xfff7fbfa);
			}
			TextView frequency = label(context, Integer.toString(row.frequency), 15, INK,
					true);
			frequency.setTag(frequencyTag);
			frequency.setContentDescription(row.frequency + " Hz");
			values.addView(frequency, weight(1f));
			TextView standard = label(context, row.standard, 13, MUTED, true);
			standard.setTag("threshold.result.standard");
			standard.setBackgroundColor(STANDARD_FILL);
			// Matching the parent height lets the standard fill cover the whole row even when a
			// value cell is taller.
			values.addView(standard, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 0.8f));
			for (int i = 0; i < row.cells.length; i++) {
				// Each description starts with the frequency and the band's spoken name on one
				// line, e.g. 1000 and a band A\nB give 1000 Hz · A B.
				values.addView(cell(context, language, row.cells[i], large, density,
						row.frequency + " Hz · " + spokenBands[i].replace('\n', ' ')),
						weight(1.3f));
			}
			table.addView(values);
		}
		return table;
	}

	/**
	 * The standard text comes from each record's reference value, and the left ear always comes
	 * before the right.
	 */
	static LinearLayout fromRecord(Context context, int language,
			List<FittingRecordPresentation.FrequencyRow> rows) {
		List<Row> table = new ArrayList<Row>();
		for (FittingRecordPresentation.FrequencyRow row : rows) {
			table.add(new Row(row.frequency,
					FittingRecordPresentation.referenceText(row.reference),
					recordCell(row.left, language), recordCell(row.right, language)));
		}
		return build(context, language, new String[] {
			AppText.translate("左耳 L", language),
			AppText.translate("右耳 R", language)
		}, new int[] { LEFT_TITLE, RIGHT_TITLE }, table,
				"app2.record.frequency");
	}

	/**
	 * The formatted comfort level, in its approximate form when estimated, becomes the cell note
	 * rather than a tagged chip, and a no-response actual colours the value.
	 */
	private static Cell recordCell(FittingRecordPresentation.EarResult result,
			int language) {
		String chip = FittingRecordPresentation.validLevel(result.comfort)
				? AppText.format(language,
				result.estimatedComfort ? "舒适≈%s" : "舒适 %s", result.comfortText())
				: null;
		return new Cell(result.actualText(), result, chip, null, result.actual == FittingSession.RESULT_NO_RESPONSE);
	}

	/**
	 * narrow receives the large-screen flag from build; when it is true, the value and badge stack
	 * vertically and the badge gets no left margin.
	 */
	private static LinearLayout cell(Context context, int language, Cell value,
			boolean narrow, float density, String cellDescription) {
		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER);
		LinearLayout values = new LinearLayout(context);
		values.setOrientation(narrow ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		values.setGravity(Gravity.CENTER);
		TextView main = label(context, value.value, 15, value.noResponse ? NO_RESPONSE : INK,
				false);
		// The value view and the whole cell both get this description, e.g. 1000 Hz · A B · 25 dB
		// HL, and the cell adds the note after another separator when one is present.
		String accessibleText = cellDescription + " · " + value.spoken + " dB HL";
		main.setContentDescription(accessibleText);
		values.addView(main);
		if (value.comparison != null) {
			TextView diff = label(context, value.comparison.differenceText(), 11,
					value.comparison.differenceColor(), true);
			if (value.chipTag != null) {
				diff.setTag(value.chipTag);
			}
			int horizontal = Math.round(4f * density);
			diff.setPadding(horizontal, Math.round(1f * density), horizontal,
					Math.round(1f * density));
			GradientDrawable pill = new GradientDrawable();
			pill.setColor(value.comparison.differenceFill());
			pill.setCornerRadius(5f * density);
			diff.setBackground(pill);
			diff.setContentDescription(AppText.translate("偏差值", language) + " "
					+ value.comparison.differenceText() + " dB");
			LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (!narrow) {
				badgeParams.leftMargin = Math.round(4f * density);
			}
			values.addView(diff, badgeParams);
		}
		cell.addView(values);
		if (value.note != null && !value.note.isEmpty()) {
			TextView note = label(context, value.note, 10.5f, MUTED, false);
			note.setTag("threshold.result.note");
			cell.addView(note);
		}
		cell.setContentDescription(accessibleText
				+ (value.note == null || value.note.isEmpty() ? "" : " · " + value.note));
		return cell;
	}

	private static LinearLayout row(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setBaselineAligned(false);
		return row;
	}

	/**
	 * Zero width with a weight makes LinearLayout share the row's width in proportion to the
	 * weights.
	 */
	private static LinearLayout.LayoutParams weight(float value) {
		return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
				value);
	}

	private static TextView label(Context context, String value, float size, int color,
			boolean bold) {
		TextView label = new TextView(context);
		label.setText(value);
		label.setTextSize(size);
		label.setTextColor(color);
		label.setGravity(Gravity.CENTER);
		int padding = Math.round(3f * context.getResources().getDisplayMetrics().density);
		label.setPadding(0, padding, 0, padding);
		if (bold) {
			label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		}
		return label;
	}

	/**
	 * Static helpers only; not instantiable.
	 */
	private ThresholdResultTable() {}
}

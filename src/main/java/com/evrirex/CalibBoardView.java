/*
 * Draws the calibration chessboard: onCreate reads the board size from SettingManager once and
 * hands it to BoardView, whose onDraw sizes and centres the squares again on every draw.
 */
package com.evrirex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import com.evrirex.common.SettingManager;

/**
 * Shows, full screen, the chessboard that the camera photographs during calibration: boardRows by
 * boardCols squares from SettingManager's calibration settings, on a white margin one square wide.
 */
public class CalibBoardView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingManager.CalibSettings calibSettings = SettingManager.getInstance().getCalibSetting();
		setContentView(new BoardView(this, calibSettings.boardRows, calibSettings.boardCols));
	}

	static class BoardView extends View {
		private final int mRows;
		private final int mCols;
		private final Paint mBlack = new Paint();

		BoardView(Context context, int rows, int cols) {
			super(context);
			mRows = rows;
			mCols = cols;
			mBlack.setColor(Color.BLACK);
			mBlack.setStyle(Paint.Style.FILL);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			// The square must fit cols+2 cells across and rows+2 down, which leaves at least one
			// square of white on each side. For example, 1080x1920 with 8 columns and 6 rows gives
			// min(1080/10, 1920/8) = 108 px.
			float square = Math.min(getWidth() / (float) (mCols + 2), getHeight() / (float) (mRows + 2));
			// This centres the board; in the example, left = (1080 - 8*108)/2 = 108.
			float left = (getWidth() - square * mCols) / 2;
			float top = (getHeight() - square * mRows) / 2;
			for (int r = 0; r < mRows; ++r) {
				for (int c = 0; c < mCols; ++c) {
					// A square is black where row plus column is even, so the top-left square is
					// black.
					if ((r + c) % 2 == 0) {
						float x = left + c * square;
						float y = top + r * square;
						canvas.drawRect(x, y, x + square, y + square, mBlack);
					}
				}
			}
		}
	}
}

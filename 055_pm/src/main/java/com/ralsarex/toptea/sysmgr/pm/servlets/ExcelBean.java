/*
 * Writes one sheet of an Excel workbook with the jxl library from an ExcelData source: images at
 * the top, then a header row, then data rows beneath them. exportExcel places either an in-memory
 * PNG or a set of temporary image files kept under the servlet container's temp directory. It
 * moves the header down past the rows those images cover, then writes up to 5000 records or one
 * page of them. Temporary image files are deleted once the export ends, whether it succeeded or
 * not.
 */
package com.ralsarex.toptea.sysmgr.pm.servlets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import jxl.Workbook;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExcelBean
{
	private static final Log logger = LogFactory.getLog(ExcelBean.class);

	/**
	 * Each array element becomes the cell in its own column of rowNum. Number subclasses become
	 * numeric cells and anything else becomes text through toString, so elements must not be null.
	 */
	private void writeRow(WritableSheet sheet, int rowNum, Object[] data,
			WritableCellFormat f) throws RowsExceededException, WriteException
	{
		WritableCell label = null;
		for (int i = 0; i < data.length; i++)
		{
			if (Number.class.isAssignableFrom((Class<?>) data[i].getClass()))
			{
				if (f != null)
				{
					label = new jxl.write.Number(i, rowNum, ((Number) data[i])
							.doubleValue(), f);
				} else
				{
					label = new jxl.write.Number(i, rowNum, ((Number) data[i])
							.doubleValue());
				}
			} else
			{
				if (f != null)
				{
					label = new jxl.write.Label(i, rowNum, data[i].toString(),
							f);
				} else
				{
					label = new jxl.write.Label(i, rowNum, data[i].toString());
				}
			}

			sheet.addCell(label);
		}

	}


	private void setColumnSize(WritableSheet sheet, int[] size)
	{
		for (int i = 0; i < size.length; i++)
		{
			sheet.setColumnView(i, size[i]);
		}
	}

	/**
	 * Header cells go into row rowOffset, which is the row just below any images.
	 */
	private void writeHead(WritableSheet sheet, Object[] data, int rowOffset,
			WritableCellFormat f) throws RowsExceededException, WriteException
	{

		for (int i = 0; i < data.length; i++)
		{
			Label label;
			if (f != null)
			{
				label = new Label(i, rowOffset, data[i].toString(), f);
			} else
			{
				label = new Label(i, rowOffset, data[i].toString());
			}
			sheet.addCell(label);
		}

	}

	/**
	 * 写入图片
	 * 
	 * @param sheet
	 * @param imageOs
	 *            ：字节流
	 * @param imageSize
	 *            ：0:width,1:height
	 */
	private int[] writeImage(WritableSheet sheet, ByteArrayOutputStream imageOs,
			int[] imageSize)
	{
		// excel的行和列与图片的尺寸的关系可推算出
		int row = imageSize[1] / 16;
		// Pixels convert to cells at 16 per row and 120 per column, rounding down. A 400×300 image
		// therefore spans 18 rows and 3 columns from cell (0,0). The row count is returned first
		// so the caller can start the table below it.
		int column = imageSize[0] / 120;
		WritableImage image = new WritableImage(0, 0, column, row, imageOs
				.toByteArray());

		sheet.addImage(image);
		logger.debug("=============== " + row + " " + column);
		return new int[] { row, column };
	}

	// 图片暂时存放目录

	private String imageTempDir = "temp";

	/**
	 * 由临时图片文件创建图片
	 * 
	 * @param fileName
	 *            临时图片文件名
	 */
	private WritableImage _createImage(int startX, int startY, int width,
			int height, String fileName)
	{

		File fileImage = new File(_getFullPath(fileName));

		WritableImage image = new WritableImage(startX, // 起始单元格x坐标
				startY, // 起始单元格y坐标
				width, // 宽占用单元格个数
				height, // 高占用单元格个数
				fileImage // 图片文件名

		);
		return image;
	}

	/**
	 * 删除临时图片文件
	 * 
	 * @param fileName
	 */
	private void _deleteTempImageFile(String fileName)
	{
		File fileImage = new File(_getFullPath(fileName));
		FileUtils.deleteQuietly(fileImage);

	}

	/**
	 * Resolves fileName inside a "temp" directory under the catalina.home system property, joining
	 * the parts with the platform file separator.
	 */
	private String _getFullPath(String fileName)
	{
		String FS = System.getProperty("file.separator");
		String TOMCAT_HOME = System.getProperty("catalina.home");
		String TEMP_DIR = TOMCAT_HOME + FS + imageTempDir;
		return TEMP_DIR + FS + fileName;
	}

	/**
	 * 
	 * @param os
	 *            导出目标
	 * @param data
	 *            :包含数据内容、表头、和边图信息
	 * @param pageNum
	 *            :写入的页，
	 * @param pageCount
	 *            :每页的记录条数
	 */

	public void exportExcel(OutputStream os, ExcelData data, int pageNum,
			int pageCount)
	{
		String[] imageFileNames = data.getImageFileNames();
		try
		{
			WritableWorkbook book = Workbook.createWorkbook(os);

			WritableSheet sheet = book.createSheet(" 性能查询 ", 0);
			WritableFont titlewf = new WritableFont(WritableFont
					.createFont("微软雅黑"), 11, WritableFont.BOLD, false,
					UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
			WritableCellFormat titlewcf = new WritableCellFormat(titlewf);
			titlewcf.setBackground(Colour.GREY_25_PERCENT);
			WritableFont datewf = new WritableFont(WritableFont
					.createFont("微软雅黑"), 10, WritableFont.NO_BOLD, false,
					UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
			WritableCellFormat datewcf = new WritableCellFormat(datewf);

			// rowCount numbers every record consumed from data, starting at 1. rows numbers only
			// the records written in page mode, so a page always starts right under the header.
			int rowCount = 1;
			int rows = 1;

			// 开始写图 开始
			int rowOffset = 0;

			ByteArrayOutputStream imageOs = data.getImage();
			// 已知有图片要处理
			if (imageOs != null)
			{
				int temp[] = writeImage(sheet, imageOs, data.getImageSize());
				rowOffset = temp[0];
			}

			// 已知有图片要处理,记录在Excel内有图,不是直接画的
			if (imageFileNames != null && imageFileNames.length > 0)
			{
				int[] imageSize = data.getImageSize();
				int imageRow = imageSize[1] / 16;
				int imageColumn = imageSize[0] / 120;

				for (int i = 0; i < imageFileNames.length; i++)
				{
					// File images are stacked down column 0, with image i starting at row imageRow
					// * i, and all use the same cell size from getImageSize.
					WritableImage image = this._createImage(0, imageRow * i,
							imageColumn, imageRow, imageFileNames[i]);

					sheet.addImage(image);
				}
				// 放在最下
				rowOffset = imageRow * imageFileNames.length;
			}

			// 结束写图
			// 写入 Head
			writeHead(sheet, data.getHead(), rowOffset, titlewcf);

			// 写入数据
			while (data.HasNextRow())
			{
				// Export stops after 5000 records in any mode, and in page mode once the page's
				// last record is passed. With pageNum 1 and pageCount 100, records 1–100 are read
				// and dropped, 101–200 are written at rowOffset+1 to rowOffset+100, and the loop
				// ends at record 201. A negative pageNum writes each record at rowOffset +
				// rowCount.
				if (rowCount > 5000 || (pageNum >= 0 && rowCount > (pageNum + 1) * pageCount))
				{
					break;
				}
				if (rowCount <= 5000 && pageNum < 0)
				{
					Object[] row = data.nextRow();
					writeRow(sheet, rowOffset + rowCount, row, datewcf);
				} else
				{
					if (pageNum >= 0 && rowCount > pageNum * pageCount
							&& rowCount <= (pageNum + 1) * pageCount)
					{
						Object[] row = data.nextRow();
						writeRow(sheet, rowOffset + rows, row, datewcf);
						rows++;
					} else
					{
						data.nextRow();
					}
				}
				rowCount++;
			}
			// 设置列宽
			int[] columnSize = data.getColumnSize();
			if (columnSize != null)
			{
				setColumnSize(sheet, columnSize);
			}
			// 写入表格后设置冻结窗口
			if (imageOs == null && (imageFileNames == null || imageFileNames.length == 0))
			{
				sheet.getSettings().setVerticalFreeze(1 + rowOffset);
				sheet.getSettings().setHorizontalFreeze(1);
			}
			book.write();
			book.close();
			// The target stream is closed only on success; failures are logged and rethrown as
			// RuntimeException.
			os.close();

		} catch (Exception e)
		{
			logger.error("生成excel失败！", e);
			throw new RuntimeException("生成excel失败！", e);
		} finally
		{
			// Runs after a failure as well as after success, so temporary image files are removed
			// either way.
			if (imageFileNames != null && imageFileNames.length > 0)
			{
				for (int i = 0; i < imageFileNames.length; i++)
				{
					this._deleteTempImageFile(imageFileNames[i]);
				}
			}

		}
	}

}

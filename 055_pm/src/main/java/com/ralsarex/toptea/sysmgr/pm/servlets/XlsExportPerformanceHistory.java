/*
 * Exports the stored performance history of one managed object as an Excel download. service looks
 * up the object's metric definitions through ConfigManager and keeps only the stored ones. It
 * fetches history records from PerformanceManager for the requested time window and passes both to
 * ExcelBean through the PerfExcelData adapter. The adapter flattens each record's value rows into
 * spreadsheet rows that begin with a time column.
 */
package com.ralsarex.toptea.sysmgr.pm.servlets;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.bind.RequestUtils;

/**
 * 导出历史性能为Excel池格式默认每个sheet，每页显示20行
 * 
 * 
 */
public class XlsExportPerformanceHistory extends HttpServlet {

  private static final long serialVersionUID = -8197116220114098082L;

  public static final int DEFAULT_COLUMN_SIZE = 20;

  /**
   * Both managers are read from the shared Context when the servlet instance is created, so they
   * must be registered before then.
   */
  private ConfigManager cm = (ConfigManager) Context.getContext().getAttribute("configManager");

  private PerformanceManager pm = (PerformanceManager) Context.getContext().getAttribute(
      "performanceManager");

  /** log **/
  private Log logger = LogFactory.getLog(getClass());

  /**
   * Parses with StringUtil's date formatter; null maps to 0, which service treats as no time
   * given. service also uses this method for the end time.
   */
  public static long getBeginTime(String begin) throws ParseException {
    if (null == begin) {
      return 0;
    }
    Date bDate = StringUtil.getDateFormatter().parse(begin);
    return bDate.getTime();
  }

  private boolean isNull(String value) {
    if (value == null || value.equals("")) {
      return true;
    }
    return false;
  }

  /**
   * Walks orgperf with a two-level cursor: i selects the record and j the value row within it.
   */
  private class PerfExcelData implements ExcelData {
    public PerfExcelData(PerformanceInfo[] orgperf, List perfs) {
      this.orgperf = orgperf;
      this.perfs = perfs;
      init();
    }

    /** 查询的性能数据结果 **/
    private PerformanceInfo[] orgperf = null;

    /** 查询包含的指标 **/
    private List perfs = null;

    private int[] pindex = null;

    private int i = 0;

    private int j = 0;

    /**
     * pindex[k] maps each metric to the position of the first metric in perfs with the same name,
     * and that position selects its value from a row; -1 means no match.
     */
    public void init() {
      pindex = new int[perfs.size()];
      String[] pnames = new String[perfs.size()];
      for (int i = 0; i < perfs.size(); i++) {
        PerformanceMetadata performanceMetadata = (PerformanceMetadata) perfs.get(i);
        pnames[i] = performanceMetadata.getName();
      }
      for (int j = 0; j < pnames.length; j++) {
        int k = 0;
        for (; k < pnames.length; k++) {
          if (pnames[j].equals(pnames[k])) {
            pindex[j] = k;
            break;
          }
        }
        if (k >= pnames.length) {
          pindex[j] = -1;
        }
      }
    }

    /**
     * Rows remain while i points at a record and j lies inside that record's value array.
     */
    public boolean HasNextRow() {
      if (i < orgperf.length && j < orgperf[i].getValues().length) {
        return true;
      }
      return false;
    }

    public int[] getColumnSize() {
      int[] sizes = new int[perfs.size() + 1];
      for (int i = 0; i < sizes.length; i++) {
        sizes[i] = DEFAULT_COLUMN_SIZE;
      }
      return sizes;
    }

    public Object[] getHead() {
      String[] head = new String[perfs.size() + 1];
      head[0] = "时间";
      for (int i = 0; i < perfs.size(); i++) {
        PerformanceMetadata performanceMetadata = (PerformanceMetadata) perfs.get(i);
        head[i + 1] = performanceMetadata.getCaption();
      }
      return head;
    }

    public ByteArrayOutputStream getImage() {
      return null;
    }

    /**
     * Every row of a record is stamped with the record's first time, and each cell is formatted by
     * its metric metadata, with blank results becoming "". After a record's last value row the
     * cursor moves to the next record, e.g. records with 3 and 2 rows give 5 calls.
     */
    public Object[] nextRow() {
      Object[] values = orgperf[i].getValues()[j];
      Object[] row = new Object[perfs.size() + 1];
      long time = orgperf[i].getTimes()[0];
      row[0] = StringUtil.getDateFormatter().format(new java.util.Date(time));

      for (int k = 0; k < perfs.size(); k++) {
        String v = ((PerformanceMetadata) perfs.get(k)).format(pindex[k] == -1 ? null
            : values[pindex[k]]);
        if (v == null || v.trim().length() == 0) {
          v = "";
        }
        row[k+1] = v;
      }
      j++;
      // 当前记录的数据取完后转到下一条记录
      if (j == orgperf[i].getValues().length) {
        i++;
        j = 0;
      }
      return row;
    }

    public int[] getImageSize() {
      return null;
    }

    public void setOrgperf(PerformanceInfo[] orgperf) {
      this.orgperf = orgperf;
    }

    public void setPerfs(List perfs) {
      this.perfs = perfs;
    }

    public String[] getImageFileNames() {
      return null;
    }
  }

  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      String moId = request.getParameter("moId");
      long beginTime = getBeginTime(RequestUtils.getStringParameter(request, "beginTime", null));
      long endTime = getBeginTime(RequestUtils.getStringParameter(request, "endTime", null));
      int pagelimit = RequestUtils.getIntParameter(request, "pagelimit", 100);

      // 分页用
      int pageNum = -1;
      int pageCount = DEFAULT_COLUMN_SIZE;
      String strPageNum = request.getParameter("pageNum");
      if (!isNull(strPageNum)) {
        String strPageCount = request.getParameter("pageCount");
        try {
          pageNum = Integer.parseInt(strPageNum);
        } catch (Exception e) {
          // Do nothing
        }

        try {
          pageCount = Integer.parseInt(strPageCount);
        } catch (Exception e) {
          // Do nothing
        }
      }

      // 获取MO对象的指标定义
      MoInfo mo = cm.findMoById(moId);
      MetadataInfo meta = mo.getType();
      List perfs_all = meta.getPerformances();
      List perfs = new ArrayList();
      // Only metrics marked as stored get columns, kept in the order of perfs_all.
      for (int i = 0; i < perfs_all.size(); i++) {
        PerformanceMetadata performanceMetadata = (PerformanceMetadata) perfs_all.get(i);
        if (performanceMetadata.isStore()) {
          perfs.add(performanceMetadata);
        }
      }

      // 查询历史性能数据
      PerformanceInfo[] orgperf = (endTime == 0 || beginTime == 0) ? null : pm.fetchPerformance(
          0, moId, beginTime, endTime, pagelimit, pagelimit);

      // An empty array lets PerfExcelData report no rows instead of failing on null.
      if (orgperf == null) {
        orgperf = new PerformanceInfo[0];
      }
      response.reset();
      response.setHeader("Content-disposition", "attachment; filename=\""
          + new String("历史性能查询".getBytes("GBK"), "ISO-8859-1") + ".xls\"");
      response.setContentType("application/xls");

      ExcelBean excelBean = new ExcelBean();
      excelBean.exportExcel(response.getOutputStream(), new PerfExcelData(orgperf, perfs), pageNum,
          pageCount);
    } catch (Exception e) {
      logger.error("导出历史性能失败:" + e.getMessage(), e);
      // Once the response is committed nothing more can be sent, so the failure is only logged.
      if (!response.isCommitted()) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
  }
}

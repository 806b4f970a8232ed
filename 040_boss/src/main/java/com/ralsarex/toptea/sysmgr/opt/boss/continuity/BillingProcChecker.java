/*
 * Checks that the output file names recorded for preprocessing form unbroken sequences, and raises
 * critical procContinuity alarms for gaps. Each run reads the output names in tl_pp_detail between
 * lastCheckTime and checkEndTime and groups them by the patterns in tl_pp_file_patterns.
 * ContinuityChecker then names the missing files, and any missing file not found in the two hours
 * before the window is carried over in lastLostFiles. The next run looks for those carried names
 * as inputs in tl_filter_detail and then in tl_ftrans_detail, and alarms on each name according to
 * where it was found. Every run also alarms on switch files that have zero records.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.continuity;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BillingProcChecker implements Runnable
{
    private DataSource dataSource;
    private Log logger = LogFactory.getLog(getClass());
    /**
     * Lost names found by one run; the next run rechecks them once and then replaces the list with
     * its own findings.
     */
    private List lastLostFiles = new ArrayList();
    /**
     * Start of the query window; it begins at construction time and moves to checkEndTime only at
     * the end of check.
     */
    private Timestamp lastCheckTime = new Timestamp(System.currentTimeMillis());
    /**
     * Fixed at the start of check, so every query in one run uses the same end bound.
     */
    private Timestamp checkEndTime;
    /**
     * Used to expand the YYYYMMDD and MMDD tokens in file patterns.
     */
    private final static Format fullDateFormatter = new SimpleDateFormat("yyyyMMdd");
    private final static Format dateFormatter = new SimpleDateFormat("MMdd");
    private ConfigManager configManager;
    private AlarmManager alarmManager;
    private String alertDN;
    /**
     * Maps each pattern string to the greatest name seen for it in the previous run, so a gap
     * between one run's last file and the next run's first file is still found.
     */
    private Map lastCheckedFiles = new HashMap();

    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public void setConfigManager(ConfigManager configManager)
    {
        this.configManager = configManager;
    }

    public void setAlarmManager(AlarmManager alarmManager)
    {
        this.alarmManager = alarmManager;
    }
    
    public void setAlertDN(String alertDN)
    {
        this.alertDN = alertDN;
    }

    public void run()
    {
        check();
    }

    /**
     * The carried-over names must be settled before lastLostFiles is overwritten with this run's
     * findings, and lastCheckTime moves only after every query has run.
     */
    private void check()
    {
        checkEndTime = new Timestamp(System.currentTimeMillis());
        if(lastLostFiles.size() != 0)
        {
            // Removes the carried names that appear as inputs in tl_filter_detail.
            lastLostFiles = recheckFromFilter(lastLostFiles);
            // This copy is needed because recheckFromFtrans removes entries from the list it is
            // given. For example, if {A, B, C} remain after the filter check and tl_ftrans_detail
            // holds B, then lostFiles keeps {A, B, C} and lastLostFiles becomes {A, C}. A and C
            // get the discontinuity alarm, and B gets the other message.
            List lostFiles = new ArrayList();
            for (Object o : lastLostFiles)
            {
                lostFiles.add(o);
            }
            lastLostFiles = recheckFromFtrans(lastLostFiles);
            alertFiles(lostFiles, lastLostFiles);
        }
        // Carried names not settled above are dropped here; the new list holds this window's gaps
        // that the two-hour recheck did not find.
        lastLostFiles = recheckFiles(getLostFiles(groupFileByPattern()));

        List switchFiles = checkSwitchFiles();
        if(switchFiles.size() > 0)
        {
            // With an empty second list, alertFiles reports every switch file through its second
            // loop and message.
            alertFiles(switchFiles, Collections.EMPTY_LIST);
        }
        // Set only after all queries, so the next run's window starts where this run's ended.
        this.lastCheckTime = checkEndTime;
    }

    /**
     * Returns output records whose name starts with "s" and whose total_rec_num is '0' inside the
     * current window. On an SQL error it logs and returns whatever was read so far.
     */
    private List checkSwitchFiles()
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List switchFiles = new ArrayList();
        final String sql0 = "select t.resource_name from tl_ftrans_detail t where t.resource_name like 's%'"
            + "and t.inout_tag='O' and t.total_rec_num='0' and t.start_time > ? and t.start_time < ?";
        Timestamp now = checkEndTime;
        try
        {
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(sql0);
            pstmt.setTimestamp(1, lastCheckTime);
            pstmt.setTimestamp(2, now);
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                switchFiles.add(rs.getString(1));
            }
        }
        catch (SQLException e)
        {
            logger.error("检查业务日志[交换机文件检查]查询错误", e);
            return switchFiles;
        }
        finally
        {
            BeanUtil.closeResource(rs, pstmt, conn);
        }

        return switchFiles;
    }

    /**
     * Builds one LIKE per pattern, joined by OR. The ascending order matters, because getLostFiles
     * treats the last name in each group as the newest.
     */
    private List getFileNames()
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List fileNames = new ArrayList();
        StringBuffer buffer = new StringBuffer(
            "select t.resource_name from tl_pp_detail t where t.inout_tag = 'O' and t.start_time > ? and t.start_time < ? and ( ");
        List patterns = getAllFilePatterns();
        Timestamp now = checkEndTime;
        List sqlPatterns = new ArrayList();
        for (Iterator it = patterns.iterator(); it.hasNext();)
        {
            String sqlPattern = (String)it.next();
            // Date tokens take the date of checkEndTime.
            sqlPattern = toSQLPattern(sqlPattern, now);
            sqlPatterns.add(sqlPattern);
            buffer.append("t.resource_name like ? ");
            if (it.hasNext())
            {
                buffer.append("or ");
            }
        }

        buffer.append(") order by t.resource_name asc");
        final String sql = buffer.toString();
        try
        {
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setTimestamp(1, lastCheckTime);
            pstmt.setTimestamp(2, now);
            // the patterns follow the two time parameters
            for (int i = 0; i < sqlPatterns.size(); i++)
            {
                pstmt.setString(i + 3, (String)sqlPatterns.get(i));
            }
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                fileNames.add(rs.getString(1));
            }
        }
        catch (SQLException e)
        {
            // On failure, an empty or partial list is returned, so this run finds fewer gaps or
            // none.
            e.printStackTrace();
            return fileNames;
        }
        finally
        {
            BeanUtil.closeResource(rs, pstmt, conn);
        }

        return fileNames;
    }


    /**
     * Returns the first column of each row, trimmed; getFileNames and groupFileByPattern each call
     * this, so the table is read twice per run.
     */
    private List getAllFilePatterns()
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        List patterns = new ArrayList();
        try
        {
            conn = dataSource.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery("select * from tl_pp_file_patterns");
            while (rs.next())
            {
                patterns.add(rs.getString(1).trim());
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return patterns;
        }
        finally
        {
            BeanUtil.closeResource(rs, stmt, conn);
        }

        return patterns;
    }

    /**
     * Puts each name under the first pattern whose regex form matches the whole name; names that
     * match no pattern are left out, and the break keeps each name in a single group. Date tokens
     * here take the current clock, not checkEndTime.
     */
    private Map groupFileByPattern()
    {
        Map groupedFiles = new HashMap();
        List allFileNames = getFileNames();
        List patterns = getAllFilePatterns();
        Date now = new Date();
        for (Iterator itf = allFileNames.iterator(); itf.hasNext();)
        {
            String fileName = (String)itf.next();
            for (Iterator itp = patterns.iterator(); itp.hasNext();)
            {
                String pattern = (String)itp.next();
                String regexPattern = toRegexPattern(now, pattern);
                Pattern p = Pattern.compile(regexPattern);
                Matcher m = p.matcher(fileName);
                if (m.matches())
                {
                    List v;
                    if (groupedFiles.containsKey(pattern))
                    {
                        v = (List)groupedFiles.get(pattern);
                    }
                    else
                    {
                        v = new ArrayList();
                        groupedFiles.put(pattern, v);
                    }
                    v.add(fileName);
                    break;
                }
            }
        }

        return groupedFiles;
    }

    /**
     * Each group holds at least one name, because groupFileByPattern creates a group only when it
     * adds a name, so the last-element lookup always finds one.
     */
    private List getLostFiles(Map groupedFiles)
    {
        List lostFiles = new ArrayList();
        Set fileTypes = groupedFiles.keySet();
        for (Iterator it = fileTypes.iterator(); it.hasNext();)
        {
            String fileType = (String)it.next();
            List fileList = (List)groupedFiles.get(fileType);
            if(lastCheckedFiles.get(fileType) != null)
            {
                // The previous run's last name goes in front, so that a gap spanning two runs is
                // visible in one ordered list.
                fileList.add(0, (String)lastCheckedFiles.get(fileType));
            }
            String lastFile = (String)fileList.get(fileList.size() - 1);
            // Recorded before the check so the next run continues from here; a pattern with no
            // names in this run keeps its old entry.
            lastCheckedFiles.put(fileType, lastFile);

            String[] lostFileList = ContinuityChecker.getLostElements((String[])fileList
                .toArray(new String[fileList.size()]), fileType);

            for (int i = 0; i < lostFileList.length; i++)
            {
                lostFiles.add(lostFileList[i]);
            }
        }

        return lostFiles;
    }

    /**
     * Removes lost names that do appear as output records in the two hours before the window, and
     * returns the same list after changing it. A name containing '?' is queried with LIKE, each
     * '?' turned into '%'; any other name is queried for equality.
     */
    private List recheckFiles(List lostFiles)
    {
        if (lostFiles.size() == 0)
            return lostFiles;

        StringBuffer buffer = new StringBuffer(
            "select t.resource_name from tl_pp_detail t where (");
        List params = new ArrayList();
        for (Iterator it = lostFiles.iterator(); it.hasNext();)
        {
            buffer.append("t.resource_name ");
            String fileName = (String)it.next();
            if (fileName.indexOf('?') != -1)
            {
                final String likePattern = fileName.replaceAll("\\?", "%");
                buffer.append(" like ?");
                params.add(likePattern);
            }
            else
            {
                buffer.append(" = ?");
                params.add(fileName);
            }

            if (it.hasNext())
            {
                buffer.append(" or ");
            }
        }
        buffer.append(") and t.inout_tag = 'O' and t.start_time > ? and t.start_time < ?");
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List fileNames = new ArrayList();
        try
        {
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(buffer.toString());
            for (int i = 0; i < params.size(); i++)
            {
                pstmt.setString(i + 1, (String)params.get(i));
            }
            // Two hours before lastCheckTime; the deprecated Date-style constructor rolls a
            // negative hour into the day before, so hour 1 becomes 23 on the previous day.
            Timestamp temp = new Timestamp(lastCheckTime.getYear(), lastCheckTime.getMonth(), 
                    lastCheckTime.getDate(), lastCheckTime.getHours()-2, lastCheckTime.getMinutes(), lastCheckTime.getSeconds(), lastCheckTime.getNanos());
            pstmt.setTimestamp(params.size() + 1, temp);
            pstmt.setTimestamp(params.size() + 2, lastCheckTime);
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                fileNames.add(rs.getString(1));
            }
        }
        catch (SQLException e)
        {
            // On an SQL error no names come back, so every lost name stays lost.
            e.printStackTrace();
        }
        finally
        {
            BeanUtil.closeResource(rs, pstmt, conn);
        }
        // The SQL '%' matches any length, so checkFile tests each returned name again, where '?'
        // matches exactly one character; each returned name removes at most one lost entry.
        for (Iterator itn = fileNames.iterator(); itn.hasNext();)
        {
            String fileName = (String)itn.next();
            for (Iterator itl = lostFiles.iterator(); itl.hasNext();)
            {
                String lostFile = (String)itl.next();
                if (checkFile(fileName, lostFile))
                {
                    itl.remove();
                    break;
                }
            }
        }

        return lostFiles;
    }

    /**
     * With '?', the pattern is matched as a regex with date tokens left as literal text. For
     * example, "ab??.dat" becomes "ab..\.dat", which matches "ab07.dat" but not "ab7.dat". Without
     * '?', the names must be exactly equal.
     */
    private boolean checkFile(String resName, String pattern)
    {
        if (pattern.indexOf('?') != -1)
        {
            String regexPattern = toRegexPattern(null, pattern);
            Pattern p = Pattern.compile(regexPattern);
            Matcher m = p.matcher(resName);
            return m.matches();
        }
        return resName.equals(pattern);
    }

    /**
     * Matches the same way as recheckFiles, but against input ('I') records of tl_filter_detail
     * with no time bound, and removes found names from the given list in place.
     */
    private List recheckFromFilter(List files)
    {
        if (files.size() == 0)
            return files;

        StringBuffer buffer = new StringBuffer(
            "select distinct(t.resource_name) from tl_filter_detail t where (");
        List params = new ArrayList();
        for (Iterator it = files.iterator(); it.hasNext();)
        {
            buffer.append("t.resource_name ");
            String fileName = (String)it.next();
            if (fileName.indexOf('?') != -1)
            {
                final String likePattern = fileName.replaceAll("\\?", "%");
                buffer.append(" like ?");
                params.add(likePattern);
            }
            else
            {
                buffer.append(" = ?");
                params.add(fileName);
            }

            if (it.hasNext())
            {
                buffer.append(" or ");
            }
        }
        buffer.append(") and t.inout_tag = 'I'");
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List fileNames = new ArrayList();
        try
        {
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(buffer.toString());
            for (int i = 0; i < params.size(); i++)
            {
                pstmt.setString(i + 1, (String)params.get(i));
            }
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                fileNames.add(rs.getString(1));
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            BeanUtil.closeResource(rs, pstmt, conn);
        }
        for (Iterator itn = fileNames.iterator(); itn.hasNext();)
        {
            String fileName = (String)itn.next();
            for (Iterator itl = files.iterator(); itl.hasNext();)
            {
                String file = (String)itl.next();
                if (checkFile(fileName, file))
                {
                    itl.remove();
                    break;
                }
            }
        }

        return files;
    }

    /**
     * Same as recheckFromFilter, but against input records of tl_ftrans_detail.
     */
    private List recheckFromFtrans(List files)
    {
        if (files.size() == 0)
            return files;

        StringBuffer buffer = new StringBuffer(
            "select distinct(t.resource_name) from tl_ftrans_detail t where (");
        List params = new ArrayList();
        for (Iterator it = files.iterator(); it.hasNext();)
        {
            buffer.append("t.resource_name ");
            String fileName = (String)it.next();
            if (fileName.indexOf('?') != -1)
            {
                final String likePattern = fileName.replaceAll("\\?", "%");
                buffer.append(" like ?");
                params.add(likePattern);
            }
            else
            {
                buffer.append(" = ?");
                params.add(fileName);
            }

            if (it.hasNext())
            {
                buffer.append(" or ");
            }
        }
        buffer.append(") and t.inout_tag = 'I'");
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List fileNames = new ArrayList();
        try
        {
            conn = dataSource.getConnection();
            pstmt = conn.prepareStatement(buffer.toString());
            for (int i = 0; i < params.size(); i++)
            {
                pstmt.setString(i + 1, (String)params.get(i));
            }
            rs = pstmt.executeQuery();
            while (rs.next())
            {
                fileNames.add(rs.getString(1));
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            BeanUtil.closeResource(rs, pstmt, conn);
        }
        for (Iterator itn = fileNames.iterator(); itn.hasNext();)
        {
            String fileName = (String)itn.next();
            for (Iterator itl = files.iterator(); itl.hasNext();)
            {
                String file = (String)itl.next();
                if (checkFile(fileName, file))
                {
                    itl.remove();
                    break;
                }
            }
        }

        return files;
    }

    /**
     * The order of replacements matters. YYYYMMDD goes before MMDD because MMDD lies inside it;
     * '#' becomes a digit class before dots are escaped; and dots are escaped before '?' becomes
     * '.', so the wildcard dot stays unescaped. For example, "ab###.dat" gives
     * "ab[0-9][0-9][0-9]\.dat".
     */
    private String toRegexPattern(Date now, String pattern)
    {
        if (now != null)
        {
            String yearMonthDateStr = fullDateFormatter.format(now);
            String monthDateStr = dateFormatter.format(now);
            pattern = pattern.replaceAll("YYYYMMDD", yearMonthDateStr).replaceAll("MMDD",
                monthDateStr);
        }
        pattern = pattern.replaceAll("#", "[0-9]");
        pattern = pattern.replaceAll("\\.", "\\\\.");
        pattern = pattern.replaceAll("\\?", ".");
        return pattern;
    }

    /**
     * The whole span from the first '#' to the last becomes a single '%', so "ab###.dat" gives
     * "ab%.dat" and "a#b#c" gives "a%c". Each '?' also becomes '%', and date tokens are replaced
     * last, the longer one first.
     */
    private String toSQLPattern(String pattern, Date now)
    {
        final String yearMonthDateStr = fullDateFormatter.format(now);
        final String monthDateStr = dateFormatter.format(now);
        int i = pattern.indexOf("#");
        if (i != -1) pattern = pattern.replaceAll(pattern.substring(i, pattern.lastIndexOf("#") + 1), "%");
        final String YMStr = "YYYYMMDD";
        final String MDStr = "MMDD";
        if (pattern.indexOf("?") != -1) pattern = pattern.replaceAll("\\?", "%");
        if (pattern.indexOf(YMStr) != -1) pattern = pattern.replaceAll(YMStr, yearMonthDateStr);
        if (pattern.indexOf(MDStr) != -1) pattern = pattern.replaceAll(MDStr, monthDateStr);
        return pattern;
    }

    /**
     * The second argument is a subset of the first. Names in the second get the discontinuity
     * alarm, and names only in the first get the other message. Entries are removed from the first
     * list.
     */
    private void alertFiles(List lastLostFiles, List lostFiles)
    {
        final List aInfoList = new ArrayList();
        final MoInfo mo = configManager.findMoByDn(alertDN);
        // Without an MO for alertDN nothing is alarmed, and the names are not kept for a later
        // try.
        if (mo == null)
        {
            logger.error("没有配置连续性告警的对象");
            return;
        }
        
        for (Iterator it = lostFiles.iterator(); it.hasNext();)
        {
            String fileName = (String)it.next();
            EventInfo aInfo = new EventInfo();
            aInfo.setMoId(mo.getDotId());
            aInfo.setCode("procContinuity");
            aInfo.setSource("BOSS");
            aInfo.setContent("文件" + fileName + "不连续!");
            aInfo.setGrade(AlarmManager.GRADE_CRITICAL);
            aInfo.setTime(System.currentTimeMillis());
            aInfoList.add(aInfo);
        }
        
        // Only a smaller subset can leave names outside it; removing the subset's names leaves
        // just those that only the first list holds.
        if(lostFiles.size() < lastLostFiles.size())
        {
            for (Iterator it = lastLostFiles.iterator(); it.hasNext();)
            {
                String lastLostFileName = (String)it.next();
                for (Iterator itt = lostFiles.iterator(); itt.hasNext();)
                {
                    String fileName = (String)itt.next();
                    if(fileName.equals(lastLostFileName))
                    {
                        it.remove();
                        break;
                    }
                }
            }
            
            for (Iterator it = lastLostFiles.iterator(); it.hasNext();)
            {
                String lastLostFileName = (String)it.next();
                EventInfo aInfo = new EventInfo();
                aInfo.setMoId(mo.getDotId());
                aInfo.setCode("procContinuity");
                aInfo.setSource("BOSS");
                aInfo.setContent("文件" + lastLostFileName + "预处理出错，传输日志存在!");
                aInfo.setGrade(AlarmManager.GRADE_CRITICAL);
                aInfo.setTime(System.currentTimeMillis());
                aInfoList.add(aInfo);
            }
        }
        
        // All alarms from one call go to the alarm manager in a single alert.
        if (aInfoList.size() != 0)
            this.alarmManager.alert((EventInfo[])aInfoList
                .toArray(new EventInfo[aInfoList.size()]));
    }
}

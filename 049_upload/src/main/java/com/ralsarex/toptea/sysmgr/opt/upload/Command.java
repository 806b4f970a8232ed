package com.ralsarex.toptea.sysmgr.opt.upload;

import com.ralsarex.toptea.exception.BaseException;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Command {

    private String[] cmdLine;

    public Command(String cmd) {
        // The whole string becomes the program name. It is not split into arguments.
        this.cmdLine = new String[] { cmd };
    }

    public Command(String[] cmdLine) {
        this.cmdLine = cmdLine;
    }

    public String exec() throws BaseException {
        StringBuffer rtn = new StringBuffer("<br>");
        try {
            // All of standard output is read before standard error.
            Process p = Runtime.getRuntime().exec(this.cmdLine);
            BufferedReader input = new BufferedReader(new InputStreamReader(p
                    .getInputStream()));
            String line;
            while ((line = input.readLine()) != null) {
                // Each output line ends in "<br>" so the result can go into HTML. A stderr section
                // is added only if it produced text.
                rtn.append(line).append("<br>");
            }
            input.close();
            BufferedReader errInput = new BufferedReader(new InputStreamReader(
                    p.getErrorStream()));
            StringBuffer err = new StringBuffer();
            while ((line = errInput.readLine()) != null) {
                err.append(line).append("<br>");
            }
            errInput.close();
            if (err.toString().length() > 0) {
                rtn.append("错误:").append(err);
            }
        } catch (Exception e) {
            // Any failure to start or read the process is rethrown as a BaseException.
            throw new BaseException("执行脚本失败", e);
        }
        return rtn.toString();
    }

    public static void main(String[] args) {
        String[] aa = { "perl", "D:\\1.pl", "200706" };
        Command acd = new Command(aa);
        System.out.println(acd.exec());
    }

}

/*
 * Runs an external program and returns its standard output and standard error joined into one
 * HTML-style string, with each line followed by <br>. The command comes either from a string split
 * on whitespace or from a ready array, and every failure ends in a BaseException.
 */
package com.ralsarex.toptea.sysmgr.opt.upload;

import com.ralsarex.toptea.exception.BaseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Command {

    private String[] cmdLine;

    public Command(String cmd) {
        // The string is split on whitespace into the program name and its arguments.
        this.cmdLine = cmd.trim().split("\\s+");
    }

    /**
     * Use this form when an argument contains spaces, because the string constructor cannot keep
     * such an argument together.
     */
    public Command(String[] cmdLine) {
        this.cmdLine = cmdLine;
    }

    public String exec() throws BaseException {
        // The result always starts with <br>, so a program that prints nothing still yields that
        // string.
        StringBuffer rtn = new StringBuffer("<br>");
        try {
            // Standard error is read in its own thread while standard output is read here.
            Process p = Runtime.getRuntime().exec(this.cmdLine);
            final BufferedReader errInput = new BufferedReader(new InputStreamReader(
                    p.getErrorStream()));
            final StringBuffer err = new StringBuffer();
            // A one-slot array lets the reader thread hand an IOException back to this thread.
            final IOException[] errFail = new IOException[1];
            Thread errReader = new Thread() {
                public void run() {
                    try {
                        String errLine;
                        while ((errLine = errInput.readLine()) != null) {
                            err.append(errLine).append("<br>");
                        }
                        errInput.close();
                    } catch (IOException e) {
                        errFail[0] = e;
                    }
                }
            };
            errReader.start();
            BufferedReader input = new BufferedReader(new InputStreamReader(p
                    .getInputStream()));
            String line;
            while ((line = input.readLine()) != null) {
                rtn.append(line).append("<br>");
            }
            input.close();
            // Joining before err is read makes sure every error line has been collected and is
            // visible to this thread.
            errReader.join();
            if (errFail[0] != null) {
                throw errFail[0];
            }
            if (err.toString().length() > 0) {
                rtn.append("错误:").append(err);
            }
        } catch (Exception e) {
            // Failures to start the program, read its output or wait for the reader thread all
            // arrive here and are wrapped.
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

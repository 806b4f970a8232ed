package com.ralsarex.toptea.sysmgr.pdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ProcessDurationTest {

	@Test
	public void roundTripsAndComputesDurations() {
		String times = ProcessDuration.appendProcessTime(null, ProcessDuration.TIME_AGENT_COLLECT_BEGIN, 1000);
		times = ProcessDuration.appendProcessTime(times, ProcessDuration.TIME_AGENT_COLLECT_END, 1500);
		times = ProcessDuration.appendProcessTime(times, ProcessDuration.TIME_AGENT_SEND_HESSIAN, 1600);
		times = ProcessDuration.appendProcessTime(times, ProcessDuration.TIME_GATEWAY_RECEIVE_HESSIAN, 1700);
		times = ProcessDuration.appendProcessTime(times, ProcessDuration.TIME_GATEWAY_SEND_FTP, 1900);
		times = ProcessDuration.appendProcessTime(times, ProcessDuration.TIME_SYSMGR_RECEIVE_HESSIAN, 2000);
		times = ProcessDuration.appendProcessTime(times, ProcessDuration.TIME_FM_BEGIN, 2100);
		times = ProcessDuration.appendProcessTime(times, ProcessDuration.TIME_FM_END, 2500);

		ProcessDuration pd = new ProcessDuration(times, "0-agent1-3-2048");
		ProcessDuration copy = new ProcessDuration(pd.getProcessTime(), pd.getProcessDetail());

		assertEquals(pd.getTimeMap(), copy.getTimeMap());
		assertEquals("agent1", copy.getProcessDetail(ProcessDuration.DETAIL_AGENT_ID));
		assertEquals(500, copy.getCollectDuration());
		assertEquals(100 + 200, copy.getTransmitDuration());
		assertEquals(500, copy.getDataProcessDuration());
		assertEquals(1300, copy.getTotalDuration());
	}

	@Test
	public void dropsZeroTimesAndUnpairedStrings() {
		ProcessDuration pd = new ProcessDuration("33-0-61-200", "");
		assertFalse(pd.existProcessTime(ProcessDuration.TIME_DATA_PROCESS_BEGIN));
		assertEquals(0, pd.getDataProcessDuration());
		pd.setProcessTime("33-100-61");
		assertEquals(0, pd.getTimeMap().size());
	}
}

package com.ralsarex.toptea.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class TopteaDataSourceTest {

	private static Connection borrowForReport(TopteaDataSource ds) throws SQLException {
		return ds.getConnection();
	}

	@Test
	public void handsOutConnectionsAndNamesBorrowersWhenExhausted() throws Exception {
		TopteaDataSource ds = new TopteaDataSource();
		ds.setDriverClassName("org.h2.Driver");
		ds.setUrl("jdbc:h2:mem:pooltest;MODE=Oracle");
		ds.setMaxActive(1);
		ds.setMaxWait(200);
		StringWriter log = new StringWriter();
		Logger.getLogger(TopteaDataSource.class).addAppender(new WriterAppender(new SimpleLayout(), log));

		Connection con = borrowForReport(ds);
		ResultSet rs = con.createStatement().executeQuery("SELECT 1 FROM DUAL");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		try {
			ds.getConnection();
			fail("the pool has one connection, and it is out");
		} catch (SQLException expected) {
			assertTrue(log.toString(), log.toString().contains("handsOutConnectionsAndNamesBorrowersWhenExhausted"));
		}
		con.close();
		borrowForReport(ds).close();
		ds.close();
	}
}

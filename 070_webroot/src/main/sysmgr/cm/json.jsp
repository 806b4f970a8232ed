<%@ page contentType="text/plain; charset=GBK" pageEncoding="UTF-8" %><%
	Throwable t = (Throwable) request.getAttribute("throwable");
	if (t != null) {
		out.print("{fail:true, data:'" + t.getMessage() + "'}");
	} else {
		out.print(request.getAttribute("result"));
	}
%>

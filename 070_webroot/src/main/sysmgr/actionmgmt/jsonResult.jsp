<%@ page contentType="text/plain; charset=UTF-8" pageEncoding="UTF-8" %><%
	Object result = request.getAttribute("result");
	Throwable throwable = (Throwable) request.getAttribute("throwable");
	if (result != null) {
		out.print(result);
	} else if (throwable != null) {
		out.print("{success:false,msg:'" + String.valueOf(throwable.getMessage()).replace("'", "\\'") + "'}");
	}
%>

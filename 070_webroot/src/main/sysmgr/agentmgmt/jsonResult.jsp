<%@ page contentType="text/plain; charset=GBK" pageEncoding="UTF-8" %>${resultMessage}

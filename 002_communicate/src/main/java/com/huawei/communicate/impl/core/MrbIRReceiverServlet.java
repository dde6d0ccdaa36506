/*
 * Receives HTTP requests on the path the web service registers for it and answers any method other
 * than POST with status 405. POST requests are handed, with their response, to
 * MrbIRDataProcessor.recvMrbMessage, and any exception from that call is caught and turned into
 * status 204.
 */
package com.huawei.communicate.impl.core;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * recv messages from IR Service.
 *
 */
public class MrbIRReceiverServlet extends HttpServlet {
    private static final long serialVersionUID = -2119332808102593261L;

    private static Logger log = LoggerFactory.getLogger(MrbIRReceiverServlet.class);

    private static final String HTTP_POST = "POST";

    @Override
    protected void service(
            HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        //only POST is accepted
        String method = request.getMethod();
        // The comparison is case-sensitive, so a method sent as "post" is rejected as well.
        if (!method.equals(HTTP_POST)) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    "only support POST method");
            log.error("not a POST request: {} {}", method,
                    request.getRequestURL().toString());
            // Returning here keeps a rejected request from reaching the processor.
            return;
        }

        try {
            //process the msg and response
            MrbIRDataProcessor.recvMrbMessage(request, response);
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }
}

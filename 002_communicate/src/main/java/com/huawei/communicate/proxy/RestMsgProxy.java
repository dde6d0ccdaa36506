package com.huawei.communicate.proxy;

import com.huawei.communicate.impl.core.MrbIRDataProcessor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 不经过网管前端的消息代理，供集成适配框架调用
 *
 */
public final class RestMsgProxy
{

    private RestMsgProxy()
    {

    }

    /**
     * 接收MRB消息的接口
     *
     * @param request servlet请求
     * @return 处理结果，出现异常时为null
     * @throws IOException IO异常
     */
    public static String recvMrbMessage(HttpServletRequest request) throws IOException
    {
        try {
            return MrbIRDataProcessor.recvMrbMessage(request);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * 接收MRB消息的接口，出现异常时应答状态设为204
     *
     * @param request 收到了来自前端的servlet的请求
     * @param response 回应应该写在这个结构体中。
     * @throws IOException IOException
     */
    public static void recvMrbMessage(HttpServletRequest request,HttpServletResponse response) throws IOException
    {
        try {
            MrbIRDataProcessor.recvMrbMessage(request,response);
        }catch (Exception x){
            response.setStatus(204);
        }
    }


    /**
     * 接收MRB消息的接口
     *
     * @param fullMethodName 目标地址
     * @param request 请求数据
     * @return 处理结果，出现异常时为null
     * @throws IOException IO异常
     */
    public static String recvMrbMessage(String fullMethodName, String request) throws IOException
    {
        try {
            return MrbIRDataProcessor.recvMrbMessage(fullMethodName,request);
        }catch (Exception x){
            return null;
        }
    }


    /**
     * 接收MRB消息的接口，将处理结果写入应答
     *
     * @param fullMethodName 目标地址
     * @param httpJsonBody 请求数据
     * @param servletResponse 应答
     * @throws IOException IO异常
     */
    public static void recvMrbMessage(String fullMethodName, String httpJsonBody,
        HttpServletResponse servletResponse) throws IOException
    {
        try {
            String retStr = recvMrbMessage(fullMethodName,httpJsonBody);
            if(null != retStr){
                servletResponse.getWriter().write(retStr);
            }
            servletResponse.setStatus(200);
        } catch (Exception e){
            servletResponse.setStatus(204);
        }
    }
}

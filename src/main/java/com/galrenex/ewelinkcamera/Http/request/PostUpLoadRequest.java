/*
 * Sends one file plus a JSON object to a server as a single multipart/form-data POST through
 * Volley, and passes the parsed JSON reply to a listener. When Volley asks for the body, getBody
 * writes the file part first and the JSON part second into one in-memory buffer. Both parts use
 * the BOUNDARY constant, and getBodyContentType puts that same constant in the Content-Type
 * header, so the three must stay identical. The reply is decoded with the charset from the
 * response headers, parsed into a JSONObject and delivered to mListener.
 */
package com.galrenex.ewelinkcamera.Http.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostUpLoadRequest extends Request<JSONObject> {

    private static final String TAG = "PostUpLoadRequest";
    private final File mFile;
    private final Response.Listener<JSONObject> mListener;

    private final String PREFIX = "--";
    private final String END = "\r\n";
    private final String BOUNDARY = "--------------aifudao7816510d1hq";

    public PostUpLoadRequest(String url, File file,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mFile = file;
        mListener = listener;
        // Uploads skip Volley's response cache, so a repeated request goes to the network instead
        // of being answered from a stored reply.
        setShouldCache(false);
        //设置超时时间 5秒 ,1次重传
        setRetryPolicy(
                new DefaultRetryPolicy(
                        5 * 1000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset falls back to ISO-8859-1 when the response names no charset. A body
            // that is not valid JSON becomes a ParseError, which reaches the error listener
            // instead of mListener.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedOutputStream stream = new BufferedOutputStream(bos);

        buildFilePart(stream);
        buildTextPart(stream);
        // The bytes are read only after buildTextPart has flushed and closed the buffered wrapper.
        // Reading bos earlier could miss data still held inside the BufferedOutputStream.
        byte[] body = bos.toByteArray();

        LogUtil.i(TAG, "getBody body:" + body.length);
        return body;
    }

    private void buildFilePart(BufferedOutputStream outputStream) {
        StringBuilder partBuilder = new StringBuilder();
        // Part header: the boundary line, then a Content-Disposition that names the field filelog
        // and carries the file's own name, then a blank line before the raw file bytes.
        partBuilder // first line
                .append(PREFIX).append(BOUNDARY).append(END)
                // 2nd line
                .append(
                        "Content-Disposition: form-data; name=\""
                                + "filelog" + "\"; filename=\"" + mFile.getName() + "\"")
                .append(END)
                .append(END); // empty line so it doesn't get written as value of "filename" param
        try {
            outputStream.write(partBuilder.toString().getBytes("UTF-8"));

            // Copies the file in 1024-byte chunks, writing only the count that read returned. A
            // final chunk of 300 bytes therefore adds 300 bytes, not 1024. The loop stops when
            // read returns -1 at end of file.
            FileInputStream inputStream = new FileInputStream(mFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
            // This CRLF ends the file content, so the next boundary starts on its own line as
            // multipart framing requires.
            outputStream.write(END.getBytes("UTF-8"));
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    //拼json参数
    private void buildTextPart(BufferedOutputStream outputStream) {
        try {
            // getParams is Volley's Request hook for form fields. Its map is serialized as one
            // JSON object and sent as the jsonlog part, for example {"a":"1"}.
            Map<String, String> paramsMap = getParams();
            LogUtil.i(TAG,"paramsMap:" + paramsMap.toString());
            JSONObject jsonObject = new JSONObject(paramsMap);

            outputStream.write((PREFIX + BOUNDARY).getBytes("UTF-8"));
            outputStream.write(END.getBytes("UTF-8"));
            outputStream.write(("Content-Disposition:form-data;name=\"" + "jsonlog" + "\"").getBytes("UTF-8"));
            outputStream.write(END.getBytes("UTF-8"));
            outputStream.write(("Content-Type: application/json;charset=utf-8").getBytes("UTF-8"));
            outputStream.write(END.getBytes("UTF-8"));
            outputStream.write(END.getBytes("UTF-8"));
            outputStream.write(jsonObject.toString().getBytes("UTF-8"));
            outputStream.write(END.getBytes("UTF-8"));
            // The boundary followed by "--" is the closing delimiter of the whole body, so nothing
            // may be written after it.
            outputStream.write((PREFIX + BOUNDARY + "--").getBytes("UTF-8"));
            outputStream.write(END.getBytes("UTF-8"));

            outputStream.flush();
            outputStream.close();
        } catch (AuthFailureError | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getBodyContentType() {
        // This boundary must match the one written by buildFilePart and buildTextPart, or the
        // receiver cannot split the body into its parts.
        return "multipart/form-data;boundary=" + BOUNDARY;
    }

}

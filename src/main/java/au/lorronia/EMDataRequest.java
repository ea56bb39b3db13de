package au.lorronia;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.JsonReader;

import au.quatetia.EMDebug;
import au.quatetia.EMException;

import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class that allows to make a preparation for the request, open request, prepare request, prepare parameters and read response.
 *
 * @param <ResultT> Generic Type
 * @param <RequestT> Generic Type
 * @class EMDataRequest
 */
public abstract class EMDataRequest<ResultT, RequestT> extends AsyncTask<HashMap<String, Object>, Integer, ResultT> {
    /**
     * Base type of the listeners that process the response in background before it is returned
     */
    public interface IRequesCompleted<ResultT, RequestT> {}

    /**
     * Parse file and return result parsed.
     *
     * @param data Data parsed if any
     * @param identifier Request identifier
     * @param e Exception happened if any
     *
     * @method _DoInBackgroundOld
     */
    public interface IRequesCompletedOld<ResultT, RequestT> extends IRequesCompleted<ResultT,
                                                                                     RequestT> {
        /**
         * 
         * @param data Data parsed if any
         * @param identifier Request identifier
         * @param e Exception happened if any
         *
         * @method _DoInBackgroundOld
         */
        ResultT _DoInBackgroundOld(RequestT data, Object identifier, EMException e) throws Exception;
    }

    /**
     * Parse file and return result parsed.
     *
     * @param data Data parsed if any
     * @param contentType Request content type
     * @param identifier Request identifier
     * @param e Exception happened if any
     *
     * @method _DoInBackground
     */
    public interface IRequesCompletedV2<ResultT, RequestT> extends IRequesCompleted<ResultT,
                                                                                    RequestT> {
        /**
         * 
         * @param data Data parsed if any
         * @param contentType Request content type
         * @param identifier Request identifier
         * @param e Exception happened if any
         *
         * @method _DoInBackground
         */
        ResultT _DoInBackground(RequestT data, String contentType, Object identifier, EMException e) throws Exception;
    }

    /**
     * Background listener that receives the parsed root as a HashMap and the error as an Exception.
     *
     * @method OnDoInBackground
     */
    public interface EMIDoInBackground<T> extends IRequesCompletedV2<T, Object>
    {
        T OnDoInBackground(HashMap<String, Object> resultData, String contentType, Object identifier, Exception error);

        @Override
        default T _DoInBackground(Object data, String contentType, Object identifier, EMException e) throws Exception
        {
            return OnDoInBackground((HashMap<String, Object>) data, contentType, identifier, e);
        }
    }

    /**
     * Alerts user that request is ended and return data if any
     *
     * @param <ResultT> Generic result
     *
     * @interface EMIRequestResultHandler
     */
    public interface EMIRequestResultHandler<ResultT> {
        /**
         * Notify request ended.
         *
         * @param id Id request
         * @param resultObject Resulting object
         * @param error Error if any
         *
         * @method RequestEnd
         */
        void RequestEnd(Object id, ResultT resultObject, Object error);
    }

    protected ResultT __defaultResult;

    protected EMIRequestResultHandler<ResultT> __delegate;

    protected Object __identifier;

    protected EMException __requestError;

    protected boolean __response = false;

    protected final HashMap<String, String> __requestHeaders = new HashMap<>();

    public static final short _GET = 0;
    public static final short _POST = 1;

    public short _requestMethod = _POST;

    private InputStream __inputStream = null;

    private String lineEnd = "\r\n";

    private String twoHyphens = "--", __boundary = "*****";

    private long __totalBytes = 0;

    private String __fileName = null, __fieldName = "file";

    private int __maxBufferSize = 1024;

    protected  boolean __newData = true;

    protected final HashMap<String, Object> __defaultParams = new HashMap<>();

    private boolean __isMultipart;

    private  boolean __background = true;

    /**
     * Creates the request; a URL ending with "?" makes it a GET request.
     *
     * @method EMDataRequest
     */
    public EMDataRequest(final String urlRequest)
    {
        // Field initializers run before this body, so the GET chosen by BuildRequestUrl overrides
        // the _POST default and is not reset.
        this.requestUrl = BuildRequestUrl(urlRequest);
    }

    @Deprecated
    public EMDataRequest(final String urlRequest, final boolean background)
    {
        this.requestUrl = BuildRequestUrl(urlRequest);
        this.__background = background;
    }

    /**
     * Sets whether the request runs asynchronously.
     *
     * @param isBackgroundAsync value for __background
     * @attribute __background;
     *
     * @method _SetBackgound
     */
    public EMDataRequest<ResultT, RequestT> _SetBackgound(final boolean isBackgroundAsync)
    {
        this.__background = isBackgroundAsync;
        return this;
    }

    public EMDataRequest<ResultT, RequestT> _SetIdentifier(Object identifier)
    {
        this.__identifier = identifier;
        return this;
    }

    public EMDataRequest<ResultT, RequestT> _SetResponseReader(EMIInputStreamReader<RequestT> responseReader)
    {
        this.__responseReader = responseReader;
        return this;
    }

    public EMDataRequest<ResultT, RequestT> _AddStream(InputStream inputStream, String fileName, String fieldName, long size)
    {
        this.__inputStream = inputStream;
        _MultipartMode();
        this.__totalBytes = size;
        EMDebug._E(getClass().getName(), "size:" + this.__totalBytes);
        this.__fileName = fileName;
        // A missing or blank file name is replaced by the current date's text. A null field name
        // keeps the default "file".
        if (this.__fileName == null || this.__fileName.trim().length() < 1)
        {
            this.__fileName = "" + new Date();
        }
        if (fieldName != null)
        {
            this.__fieldName = fieldName;
        }
        return this;
    }

    public EMDataRequest<ResultT, RequestT> _MultipartMode()
    {
        this.__isMultipart = true;
        this.__requestHeaders.put("Connection", "Keep-Alive");
        // The boundary is fixed, so the values written in BuildBody must not contain "*****".
        this.__requestHeaders.put("Content-Type", "multipart/form-data;boundary=" + this.__boundary);
        return this;
    }

    /**
     * System property naming a server ("http://127.0.0.1:8080") that replaces the scheme and host
     * of every request URL; unset, the URLs stay as written.
     */
    public static final String _SERVER_PROPERTY = "au.lorronia.server";

    private String BuildRequestUrl(final String urlRequest)
    {
        final String server = System.getProperty(_SERVER_PROPERTY);
        String newUrl = server == null ? urlRequest : urlRequest.replaceFirst("^[A-Za-z]+://[^/]+", server);
        // A trailing "?" selects GET. The "?" is removed here, and BuildRequest puts it back in
        // front of the encoded query.
        if (urlRequest.endsWith("?"))
        {
            newUrl = newUrl.replace("?", "");
            this._requestMethod = _GET;
        }
        return newUrl;
    }

    /**
     * Assign headers necessary to request
     *
     * @param headers headers to request
     *
     * @method _SetRequestHeaders
     */
    public final void _SetRequestHeaders(final HashMap<String, String> headers)
    {
        // Headers set here and those set by _MultipartMode overwrite each other by key, and
        // whichever call runs last wins.
        this.__requestHeaders.putAll(headers);
    }

    /**
     * Opens the connection, sets method and headers and writes the body if needed.
     *
     * @method BuildRequest
     */
    private HttpURLConnection BuildRequest(final HashMap<String, Object> params)
    {
        PrepareRequest();
        final String p = BuildParams(params);
        // For GET the parameters travel only in the URL. For POST the value of p is not used in
        // the URL.
        String urlFull = this.requestUrl + (_requestMethod == _GET ? ("?" + p) : "");
        EMDebug._W(getClass().getName(), urlFull);
        HttpURLConnection conn;
        try
        {
            URL url = new URL(urlFull);
            conn = (HttpURLConnection) url.openConnection();
            // The connect timeout is 3 s and the read timeout is 30 s. Each failure below stores a
            // numbered error and returns null, so GetData falls through to the default result.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(30000);
        }
        catch (MalformedURLException e)
        {
            SaveError(new EMException(1, "BuildRequest: URL incorrecta", e));
            return null;
        }
        catch (IOException e)
        {
            SaveError(new EMException(2, "BuildRequest: Error al intentar abrir la conexion", e));
            return null;
        }
        // Only POST opens an output channel, and only POST writes a body below.
        conn.setDoOutput(_requestMethod == _POST);
        try
        {
            conn.setRequestMethod(_requestMethod == _GET ? "GET" : "POST");
        }
        catch (ProtocolException e)
        {
            SaveError(new EMException(3, "BuildRequest: Error al establecer el metodo de peticion", e));
            return null;
        }
        // Headers are set before BuildBody, because getOutputStream connects, and request
        // properties cannot be changed after connecting.
        for (String label : this.__requestHeaders.keySet())
        {
            final String val = this.__requestHeaders.get(label);
            conn.setRequestProperty(label, val);
        }
        if (_requestMethod != _GET)
        {
            if (!BuildBody(conn, params))
            {
                // A body that failed leaves the connection and the file stream open, so both are closed.
                conn.disconnect();
                try { if (__inputStream != null) __inputStream.close(); } catch (IOException ignored) { }
                return null;
            }
        }
        return conn;
    }

    /**
     * Add body to writable channel of the connection
     *
     * @param connection connection already created
     * @param parameters Extra protected _parameters
     *
     * @method BuildBody
     */
    private boolean BuildBody(final HttpURLConnection connection, final HashMap<String, Object> parameters)
    {
        if (this.__isMultipart)
        {
            // A multipart body's length is not known in advance, so it is sent in chunks of
            // __maxBufferSize bytes.
            connection.setChunkedStreamingMode(__maxBufferSize);
            connection.setDoInput(true);
        }
        OutputStream outputStream;
        try
        {
            outputStream = connection.getOutputStream();
        }
        catch (IOException e)
        {
            SaveError(new EMException(4, "BuildBody: Error al recuperar el canal para escribir", e));
            return false;
        }
        if (this.__isMultipart)
        {
            if (parameters != null)
            {
                try
                {
                    for (final String _key : parameters.keySet())
                    {
                        EMDebug._E(getClass().getName(), this.twoHyphens + this.__boundary + this.lineEnd);
                        outputStream.write((this.twoHyphens + this.__boundary + this.lineEnd).getBytes());
                        outputStream.write(("Content-Disposition: form-data; name=\"" + _key + "\"").getBytes());
                        outputStream.write((this.lineEnd + this.lineEnd).getBytes());
                        Object p = parameters.get(_key);
                        // Strings and boxed numbers are written as plain text. Any other value,
                        // including booleans, maps and lists, is written as Gson JSON.
                        String param = (p instanceof String || p instanceof Long || p instanceof Integer || p instanceof Float ||
                                        p instanceof Double) ? (p + "") : new Gson().toJson(p);
                        outputStream.write(param.getBytes("UTF8"));
                        outputStream.write(this.lineEnd.getBytes());
                    }
                }
                catch (IOException e)
                {
                    SaveError(new EMException(6, "BuildBody: Error al escribir los parametros de la peticion", e));
                    return false;
                }
            }
        }
        else if (parameters != null)
        {
            try
            {
                // A non-multipart POST body is the whole parameter map as one JSON object.
                outputStream.write((new Gson().toJson(parameters)).getBytes("UTF8"));
            }
            catch (IOException e)
            {
                SaveError(new EMException(6, "BuildBody: Error al escribir los parametros de la peticion", e));
                return false;
            }
        }
        try
        {
            if (this.__isMultipart)
            {
                if (this.__inputStream != null)
                {
                    if (!WriteStream(this.__inputStream, outputStream))
                    {
                        return false;
                    }
                }
                // The closing delimiter "--" + boundary + "--" ends the multipart body. It is
                // written even when there is no file stream.
                outputStream.write((this.twoHyphens + this.__boundary + this.twoHyphens + this.lineEnd).getBytes());
            }
            outputStream.flush();
            // The body must be complete and the stream closed before the response is read in
            // GetData.
            outputStream.close();
            return true;
        }
        catch (IOException e)
        {
            SaveError(new EMException(8, "BuildBody: Eror al cerrar canal de escritura", e));
        }
        return false;
    }

    private String BuildParams(final HashMap<String, Object> params)
    {
        String _params = "";
        if (_requestMethod == _GET)
        {
            Uri.Builder builder = new Uri.Builder();
            for (String key : params.keySet())
            {
                Object o = params.get(key);
                // Arrays and iterables become comma-joined values. Any other value, null included,
                // goes through string concatenation.
                String s = o instanceof Object[] ? TextUtils.join(",", (Object[]) o) : (o instanceof Iterable) ? TextUtils.join(",", (Iterable) o) : "" + o;
                builder.appendQueryParameter(key, s);
            }
            // No parameters give no query, not the text "null".
            String query = builder.build().getEncodedQuery();
            _params += query == null ? "" : query;
        }
        else if (params.size() > 0)
        {
            _params = new Gson().toJson(params);
        }
        return _params;
    }

    /**
     * Writes the file part of the multipart body, publishing the upload progress when the total size is known.
     *
     * @method WriteStream
     */
    private boolean WriteStream(InputStream stream, OutputStream outputStream)
    {
        int bytesRead, progress, lastProgress;
        long readSize;
        byte[] buffer = new byte[__maxBufferSize];
        DataOutputStream writer = new DataOutputStream(outputStream);
        try
        {
            EMDebug._W(getClass().getName(), "Add content info............");
            // The file part uses __fieldName and __fileName, and its bytes are sent raw after a
            // blank line.
            writer.writeBytes(this.twoHyphens + this.__boundary + this.lineEnd);
            writer.writeBytes("Content-Disposition: form-data; name=\"" + this.__fieldName + "\"; " + "filename=\"" + this.__fileName +
                              "\"" + this.lineEnd);
            writer.writeBytes("Content-Type: application/octet-stream" + this.lineEnd);
            writer.writeBytes("Content-Transfer-Encoding: binary" + this.lineEnd);
            writer.writeBytes(this.lineEnd);
            lastProgress = -1;
            readSize = 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            SaveError(new EMException(6, "WriteStream: Error al escribir el encabezado del archivo", e));
            return false;
        }
        try
        {
            while (true)
            {
                // Each chunk is at most __maxBufferSize bytes, and only the bytes read are sent.
                // The loop stops at the end of the stream.
                bytesRead = stream.read(buffer, 0, __maxBufferSize);
                if (bytesRead < 0)
                {
                    break;
                }
                writer.write(buffer, 0, bytesRead);
                readSize += bytesRead;
                if (this.__totalBytes > 0)
                {
                    double r = readSize, t = this.__totalBytes;
                    double res = (r / t) * 100;
                    // Progress runs from 0 to 99 and is published only when it rises. For example,
                    // 512 of 1024 bytes gives round(50) - 1 = 49, and the whole file gives 99. A
                    // first chunk below 0.5% gives -1, which equals the starting lastProgress, so
                    // nothing is published for it.
                    progress = (int) Math.round(res) - 1;
                    if (progress > lastProgress)
                    {
                        publishProgress(progress);
                        lastProgress = progress;
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            SaveError(new EMException(6, "WriteStream: Error al procesar stream", e));
            return false;
        }
        try
        {
            writer.writeBytes(this.lineEnd);
            __inputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            SaveError(new EMException(6, "WriteStream: Error al finalizar escritura de stream", e));
            return false;
        }
        return true;
    }

    /**
     * Expects the reader to be inside a JSON object. Only "message" is used and every other field
     * is skipped; without it the fixed default text is kept.
     */
    protected Exception BuildJsonError(final JsonReader reader) throws Exception
    {
        String _message = "Error recibido desde el servidor";
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if (name.equals("message"))
            {
                _message = reader.nextString();
            }
            else
            {
                reader.skipValue();
            }
        }
        return new Exception(_message);
    }

    /**
     * Assign an exception to error param.
     *
     * @param error exception to store
     *
     * @method SaveError
     */
    protected void SaveError(final EMException error)
    {
        this.__requestError = error;
    }

    /**
     * Receives a delegate to attach result if any to process or show to user.
     *
     * @param delegate Delegate to attach
     *
     * @method _SetCallback
     */
    public EMDataRequest<ResultT, RequestT> _SetCallback(final EMIRequestResultHandler<ResultT> delegate)
    {
        this.__delegate = delegate;
        return this;
    }

    /**
     * Runs the request in background and returns its result.
     *
     * @param params extra-_parameters
     *
     * @return ResultT result got by the remote server
     *
     * @method doInBackground
     */
    @Override
    protected ResultT doInBackground(final HashMap<String, Object>... params)
    {
        // The request runs at the highest thread priority while it is in the background.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        return GetData();
    }

    /**
     * Attach data if any in the handler attached if any.
     *
     * @param result Object got by the remote server
     *
     * @method onPostExecute
     */
    @Override
    protected void onPostExecute(final ResultT result)
    {
        RequestDidEnd(result);
    }

    /**
     * Build the connection and prepare the request to the remote server.
     *
     * @return Object result got by the remote server
     *
     * @method GetData
     */
    protected ResultT GetData()
    {
        HttpURLConnection conn = BuildRequest(this.__defaultParams);
        String contentType = null;
        RequestT dataResponse = null;
        // A failed connection or stream still reaches ParseDidEnd, so the background listener can
        // see the stored error, and the default result is returned.
        if (conn != null)
        {
            InputStream stream = GetStreamFromRequest(conn);
            if (stream != null)
            {
                ParseBegan();
                try
                {
                    contentType = conn.getContentType();
                    // __responseReader must be set before running. Any exception from it,
                    // including one caused by a missing reader, becomes error 9.
                    dataResponse = this.__responseReader._Read(stream, conn.getContentLength(), contentType);
                }
                catch (Exception e)
                {
                    SaveError(new EMException(9, "GetData: Error al leer los datos recibidos", e));
                }
            }
        }
        ResultT res = ParseDidEnd(dataResponse, contentType);
        if (this.__requestError != null)
        {
            this.__requestError.printStackTrace();
        }
        return res;
    }

    protected ResultT ParseDidEnd(RequestT dataReaded, String contentType)
    {
        if (this.__extraBackgroundListener != null)
        {
            try
            {
                // Listeners are told apart by type: anything that is not the old interface is cast
                // to IRequesCompletedV2. Its return value replaces the parsed data.
                if (this.__extraBackgroundListener instanceof IRequesCompletedOld)
                {
                    dataReaded = (RequestT) ((IRequesCompletedOld<ResultT, RequestT>) this.__extraBackgroundListener)._DoInBackgroundOld(dataReaded,
                                                                                                                              this.__identifier,
                                                                                                                              GetError());
                }
                else
                {
                    dataReaded = (RequestT) ((IRequesCompletedV2<ResultT, RequestT>) this.__extraBackgroundListener)._DoInBackground(dataReaded,
                                                                                                                          contentType,
                                                                                                                          this.__identifier,
                                                                                                                          GetError());
                }
            }
            catch (Exception e)
            {
                SaveError(new EMException(14, "ParseDidEnd: Error al procesar los datos recuperados", e));
                dataReaded = null;
            }
            // The listener is cleared, so it runs at most once per request object.
            this.__extraBackgroundListener = null;
        }
        // A null from the reader, from the listener, or after a listener exception yields
        // __defaultResult.
        if (dataReaded == null)
        {
            return this.__defaultResult;
        }
        return (ResultT) dataReaded;
    }

    protected EMException GetError()
    {
        return this.__requestError;
    }

    protected void RequestDidEnd(final ResultT result)
    {
        if (this.__delegate != null)
        {
            this.__delegate.RequestEnd(this.__identifier, result, this.__requestError);
        }
        // The delegate and identifier are cleared after notifying. Progress updates arriving later
        // then report a null identifier.
        this.__delegate = null;
        this.__identifier = null;
    }

    /**
     * Build data stream to be readed
     *
     * @param conn connection to retrieve data
     *
     * @return InputStream data stream readable
     *
     * @method GetStreamFromRequest
     */
    private InputStream GetStreamFromRequest(final HttpURLConnection conn)
    {
        if (conn != null)
        {
            try
            {
                return conn.getInputStream();
            }
            catch (IOException e)
            {
                SaveError(new EMException(9, "StreamRequest: Error al extraer los datos de respuesta", e));
            }
        }
        return null;
    }

    protected void PrepareRequest() { }

    protected void ParseBegan() { }

    /**
     * Adds the given parameters and runs the request, in background or synchronously.
     *
     * @return the result when run synchronously, otherwise null
     *
     * @method _Build
     */
    @SafeVarargs
    public final ResultT _Build(final Map<String, Object>... parameters)
    {
        ResultT res = null;
        Map<String, Object> params = null;
        // Only the first map is used. Its entries are merged into __defaultParams and stay there
        // for any later call on this object.
        if (parameters != null && parameters.length > 0)
        {
            params = parameters[0];
        }
        if (params != null)
        {
            this.__defaultParams.putAll(params);
        }
        if (__background)
        {
            // The background path delivers its result through onPostExecute to the delegate and
            // returns null here. AsyncTask allows execute only once per instance.
            execute(this.__defaultParams);
        }
        else
        {
            // The synchronous path returns the result directly and never calls RequestDidEnd, so
            // the delegate is not notified.
            res = GetData();
        }
        return res;
    }

    @Deprecated
    public final ResultT _GetData()
    {
        return GetData();
    }

    private IRequesCompleted<ResultT, RequestT> __extraBackgroundListener;

    /**
     * Runs before the background task starts
     *
     * @method onPreExecute
     */
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    /**
     * Sets the handler that receives the upload progress.
     *
     * @param _onProgress value for __onProgress
     * @attribute __onProgress;
     *
     * @method _OnProgress
     */
    public EMDataRequest<ResultT, RequestT> _OnProgress(EMIRequestResultHandler<Integer> _onProgress)
    {
        this.__onProgress = _onProgress;
        return this;
    }

    @Override
    protected void onProgressUpdate(final Integer[] values)
    {
        super.onProgressUpdate(values);
        if (__onProgress != null)
        {
            __onProgress.RequestEnd(__identifier, values[0], null);
        }
    }

    private EMIRequestResultHandler<Integer> __onProgress;
    private EMIInputStreamReader<RequestT> __responseReader;
    private final String requestUrl;

    /**
     * @param extra listener that processes the response in background
     *
     * @method _DoInBackground
     */
    @Deprecated
    public EMDataRequest<ResultT, RequestT> _DoInBackground(final IRequesCompletedOld<ResultT, RequestT> extra)
    {
        this.__extraBackgroundListener = extra;
        return this;
    }

    public EMDataRequest<ResultT, RequestT> _DoInBackground(final IRequesCompletedV2<ResultT, RequestT> extra)
    {
        this.__extraBackgroundListener = extra;
        return this;
    }

    /**
     * Sets the result returned when no data is obtained.
     *
     * @param _defaultResult value for __defaultResult
     * @attribute __defaultResult;
     *
     * @method _SetDefaultResult
     */
    public EMDataRequest<ResultT, RequestT> _SetDefaultResult(final ResultT _defaultResult)
    {
        this.__defaultResult = _defaultResult;
        return this;
    }
}

/*
 * Turns a listener's annotated methods into Avro Callback proxies keyed by serial number. The
 * constructor takes the Avro protocol of the given interface. buildMap reads the listener class's
 * Serials annotation, matches each public listener method by name, and wraps it in an
 * InternalHandler proxy. When a proxy's handleResult receives response buffers, the handler
 * decodes a record with the schema of the method's single parameter, calls the listener method,
 * and passes its return value to the named method on the callback object if one has been set.
 * setCallbackProxyObject may be called before or after buildMap, because handlers read the shared
 * field at each call.
 */
package com.bradenia.river.portal.bridge.ipc.util;

import com.bradenia.river.portal.bridge.ipc.api.MessageListener;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Protocol;
import org.apache.avro.Schema;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.ipc.Callback;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.util.ByteBufferInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialHookGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(SerialHookGenerator.class);
    private final MessageListener listener;
    private final SpecificData data;
    private final Protocol local;
    /**
     * Volatile so that a callback object set on one thread is seen by handlers running on another.
     */
    private volatile Object callbackObject;
    
    public SerialHookGenerator(MessageListener listener, Class<?> iface) {
        this.listener = listener;
        this.data = new SpecificData(iface.getClassLoader());
        this.local = data.getProtocol(iface);
    }
    
    public void setCallbackProxyObject(Object callbackObject) {
        this.callbackObject = callbackObject;
    }
    
    private Map<String, Serial> parseSerials() {
        Map<String, Serial> map = new HashMap<String, Serial>();
        Class<?> clazz = listener.getClass();
        // If the listener class has no Serials annotation, directly or inherited, serials is null
        // and value() throws NullPointerException.
        Serials serials = clazz.getAnnotation(Serials.class);
        Serial[] list = serials.value();
        for (Serial serial : list) {
            // Serials naming the same target method overwrite each other, and the last one wins.
            map.put(serial.targetMethod(), serial);
        }
        return map;
    }
    
    /**
     * @throws NoSuchMethodException
     * @throws SecurityException 
     */
    @SuppressWarnings("unchecked")
    public Map<Integer, Callback<List<ByteBuffer>>> buildMap(Class<?> callbackProxy) throws NoSuchMethodException, SecurityException {
        Map<String, Serial> map = parseSerials();
        Method[] methods = listener.getClass().getMethods();
        Map<Integer, Callback<List<ByteBuffer>>> maps = new HashMap<Integer, Callback<List<ByteBuffer>>>(methods.length);
        for (Method target : methods) {
            String targetMethodName = target.getName();
            // Overloads sharing a name all match the same Serial, and each put replaces the
            // previous proxy for that number.
            Serial serial = map.get(targetMethodName);
            if ( serial != null ) {
                int num = serial.number();
                Method callbackMethod = null;
                if ( callbackProxy != null ) {
                    String callbackMethodName = serial.callbackMethod();
                    if ( !callbackMethodName.isEmpty() ) {
                        // The callback method is looked up by name with one parameter of the
                        // target's return type; if none exists, NoSuchMethodException aborts the
                        // whole build.
                        callbackMethod = callbackProxy.getMethod(callbackMethodName, target.getReturnType());
                    }
                }
                Callback<List<ByteBuffer>> proxy = (Callback<List<ByteBuffer>>) Proxy.newProxyInstance(
                        callbackProxy != null ? callbackProxy.getClassLoader() : Callback.class.getClassLoader(),
                        new Class[] { Callback.class },
                        new InternalHandler(target, callbackMethod)
                        );
                maps.put(num, proxy);
            }
        }
        return maps;
    }
    
    public class InternalHandler implements InvocationHandler {

        private final Method target;
        private final Schema schema;
        private final Method callbackMethod;

        public InternalHandler(Method target, Method callbackMethod) {
            this.target = target;
            Class<?>[] parameters = target.getParameterTypes();
            // Methods with zero or several parameters throw here, which also stops buildMap.
            if ( parameters.length != 1 ) {
                throw new UnsupportedOperationException("Sorry! we now support only one parameter!");
            }
            // The record schema is found in the protocol by the parameter class's fully qualified
            // name.
            this.schema = local.getType(parameters[0].getName());
            this.callbackMethod = callbackMethod;
        }

        /**
         * @see InvocationHandler#invoke(Object, java.lang.reflect.Method, Object[])
         */
        @SuppressWarnings({ "unchecked" })
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            // Only handleResult decodes; any other call through the proxy, such as handleError, is
            // logged at debug level and returns null.
            if (method.getName().equals("handleResult") ) {
                List<ByteBuffer> listBuf = (List<ByteBuffer>) args[0];
                ByteBufferInputStream bbi = new ByteBufferInputStream(listBuf);
                BinaryDecoder in = DecoderFactory.get().binaryDecoder(bbi, null);
                try {
                    Object record = readResponse(schema, in);
                    Object result = target.invoke(listener, record);
                    if ( callbackObject != null && callbackMethod != null ) {
                        callbackMethod.invoke(callbackObject, result);
                    }
                }
                catch (Throwable t) {
                    LOG.error("Error in callback handler: ", t);
                }
            }
            else {
                LOG.debug("Callback.setError called! transciver is closed?", new Throwable());
            }
            return null;
        }
        
        private Object readResponse(Schema schema, BinaryDecoder in) throws IOException {
            // Uses the same schema as writer and reader schema, with a new reader for each
            // response.
            return new SpecificDatumReader<Object>(schema, schema, data).read(null, in);
        }
    }
}

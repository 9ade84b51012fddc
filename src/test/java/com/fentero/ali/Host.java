package com.fentero.ali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Does a uni-app host's part, under Robolectric: an Activity, the module handed the SDK instance,
 * JS calls by name, a JS callback that keeps (and may print) every JSON it receives, the user's
 * answer to a permission request, and a microphone that plays PCM at a device's pace.
 */
public class Host {
    /** Both modules a host can load: the current one and the older bak one. */
    public static final String[] MODULES = {ASRModule.class.getName(), com.fentero.ali.bak.ASRModule.class.getName()};

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final UniModule module;
    public final List<JSONObject> received = new ArrayList<>();
    private final boolean print;

    public final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            synchronized (received) {
                received.add((JSONObject) data);
            }
            if (print) {
                System.out.println(((JSONObject) data).toJSONString());
            }
        }
    };

    public Host(String moduleClass, boolean print) throws Exception {
        this.print = print;
        module = (UniModule) Class.forName(moduleClass).getDeclaredConstructor().newInstance();
        module.setUniSDKInstance(new UniSDKInstance(activity));
    }

    /** The microphone: 16-bit mono 16 kHz PCM, a read of 1280 bytes taking 40 ms, silence once pcm has run out. */
    public static void mic(byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int position = 0;

            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                synchronized (this) {
                    Arrays.fill(audioData, offset, offset + size, (byte) 0);
                    int n = Math.max(0, Math.min(size, pcm.length - position));
                    if (n > 0) {
                        System.arraycopy(pcm, position, audioData, offset, n);
                    }
                    position += size;
                }
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Calls the @UniJSMethod name as JS does, the words of args converted to its parameter types. */
    public void call(String name, String args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                String rest = args.trim();
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == UniJSCallback.class) {
                        values[i] = callback;
                        continue;
                    }
                    boolean last = i == types.length - 1 || (i == types.length - 2 && types[i + 1] == UniJSCallback.class);
                    String[] words = last && types[i] == String.class ? new String[]{rest} : rest.split("\\s+", 2);
                    rest = words.length > 1 ? words[1] : "";
                    values[i] = types[i] == int.class ? Integer.valueOf(words[0])
                            : types[i] == boolean.class ? Boolean.valueOf(words[0]) : words[0];
                }
                method.invoke(module, values);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Lets the engines' threads and the main looper run for ms. */
    public void await(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ms for JS to receive code; returns that JSON, or null. */
    public JSONObject awaitCode(int code, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (received) {
                for (JSONObject json : received) {
                    if (json.getIntValue("code") == code) {
                        return json;
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            Thread.sleep(5);
        }
    }

    public List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        synchronized (received) {
            for (JSONObject json : received) {
                codes.add(json.getIntValue("code"));
            }
        }
        return codes;
    }

    /** The user answers the module's last permission request; the host forwards the answer. */
    public void answer(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}

/*
 * For both modules, init's first reply to JS is code 0 with "init success", and the engine's model
 * path exists as a folder afterwards.
 */
package com.fentero.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.idst.nui.CommonUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    @Test
    public void initAnswersSuccessAndMakesTheWorkspace() throws Exception {
        for (String module : new String[]{ASRModule.class.getName(), com.fentero.ali.bak.ASRModule.class.getName()}) {
            Host host = new Host(module, false);
            host.call("init", "");
            // Comparing the JSON text also fixes its field order: code before data.
            assertEquals("{\"code\":0,\"data\":\"init success\"}", host.received.get(0).toJSONString());
            assertTrue(new File(CommonUtils.getModelPath(host.activity)).isDirectory());
        }
    }
}

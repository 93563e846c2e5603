package com.zalnoren.util;

import static org.junit.Assert.*;

import com.zalnoren.util.parser.ParserService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class UtilActivatorTest {

    @Rule
    public FelixRule felix = new FelixRule();

    static String run(BundleContext bc, String commands) {
        ParserService parser = (ParserService)bc.getService(bc.getServiceReference(ParserService.class.getName()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parser.executePerformed(new String[]{commands}, false, new PrintStream(out, true));
        return out.toString();
    }

    @Test
    public void startRegistersServicesAndStopRemovesThem() throws Exception {
        Bundle util = felix.installUtil();
        util.start();
        String out = run(felix.context(), "help;fw.lb;info.mem");
        System.out.println(out);
        assertTrue(out.contains("com.zalnoren.util"));
        util.stop();
        assertNull(felix.context().getServiceReference(ParserService.class.getName()));
        util.start();
        assertNotNull(felix.context().getServiceReference(ParserService.class.getName()));
    }
}

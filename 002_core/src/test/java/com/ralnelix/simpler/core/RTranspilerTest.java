package com.ralnelix.simpler.core;

import com.ralnelix.simpler.core.rfl.RTranspiler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RTranspilerTest {

    @Test
    void mainRestructuresItsSampleThroughAMainReturn() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            RTranspiler.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("{type=test1, input=[test1inputs], return={type=userFunction1, input=[], return={type=userTest3, "
                + "input=[userTestinputs3], return={type=userTest5, input=[userTestinput5], return={name=testFunc, type=test2, "
                + "input=[test2inputs], return=REnd}}}}}", printed.toString().trim());
    }
}

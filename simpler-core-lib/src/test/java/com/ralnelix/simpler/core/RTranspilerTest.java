package com.ralnelix.simpler.core;

import com.ralnelix.simpler.core.rfl.RTranspiler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RTranspilerTest {

    private static String printed(Executable transpile) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            transpile.execute();
        } finally {
            System.setOut(out);
        }
        return printed.toString().trim();
    }

    @Test
    void mainRestructuresItsSampleThroughAMainReturn() throws Throwable {
        assertEquals("{type=test1, input=[test1inputs], return={type=userFunction1, input=[], return={type=userTest3, "
                + "input=[userTestinputs3], return={type=userTest5, input=[userTestinput5], return={name=testFunc, type=test2, "
                + "input=[test2inputs], return=REnd}}}}}", printed(() -> RTranspiler.main(new String[0])));
    }

    @Test
    void aUserFunctionNamedInMainRunsItsBodyThenTheRestOfMain() throws Throwable {
        Map<String, Object> rfl = new ObjectMapper().readValue("""
                {"main": ["greet", {"type": "last", "return": "REnd"}], "functions": {"greet": [{"type": "hello", "return": "REnd"}]}}""",
                new TypeReference<Map<String, Object>>() {});
        assertEquals("{type=hello, return={type=last, return=REnd}}", printed(() -> new RTranspiler().transpile(rfl)));
    }
}

/*
 * Runs a user-supplied RCode class as one step of an RFL function chain. executeDry reads three
 * inputs: an operation code, a class name and a payload. It loads and instantiates the class,
 * calls its execute method on the payload converted to a map, then transforms and registers the
 * result. execute runs that dry step and hands the output on to the next function.
 */
package com.ralnelix.simpler.core.rfl.functions.RCode;

import com.ralnelix.simpler.core.rfl.RFLError;
import com.ralnelix.simpler.core.rfl.RFLManger;
import com.ralnelix.simpler.core.rfl.RFLValidationException;
import com.ralnelix.simpler.core.rfl.RInputTransformer;
import com.ralnelix.simpler.core.rfl.functions.RFLFunction;
import com.ralnelix.simpler.core.rfl.types.RCode;
import com.ralnelix.simpler.core.rfl.types.RDryResult;
import com.ralnelix.simpler.core.rfl.types.RFunctionConfig;
import com.ralnelix.simpler.core.rql.RQLUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Java extends RFLFunction {

    private static final Logger log = LoggerFactory.getLogger(Java.class);

    public Java(RFLManger rflManger, RFunctionConfig config) {
        super(rflManger, config);
    }

    /**
     * Builds a fully qualified name from the entity, the operation code and the class name with
     * every ".java" removed, then loads that class and calls its public no-argument constructor.
     * For example, entity "order", opCode "create" and className "Check.java" give
     * com.ralnelix.simpler.server.rcode.java.order.create.Check. Any failure becomes a
     * RuntimeException. If the constructor itself threw, the message is its cause's message;
     * otherwise it is prefixed with entity/className.
     */
    private RCode compileAndLoadClassInstance(String entity,
                                              String className,
                                              String opCode) throws Exception {
        String classFullPackagePath = "com.ralnelix.simpler.server.rcode.java." + entity + "." + opCode + "." + className.replace(".java", "");
        try {
            Class<RCode> clazz = (Class<RCode>) Class.forName(classFullPackagePath);
            Constructor<RCode> constructor = clazz.getConstructor();

            log.debug("Found rcode java " + clazz.getName());

            return constructor.newInstance();
        } catch (Exception ex) {
            String message = entity + "/" + className + ", " + ex.getMessage();

            if (ex instanceof InvocationTargetException) {
                message = ((InvocationTargetException) ex).getTargetException().getMessage();
            }
            throw new RuntimeException(message);
        }
    }

    private Class<RCode> compileAndLoadClass(String entity,
                                               String className) throws Exception {

        // Compile the class
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);

        String filePath = System.getProperty("user.dir") + "/config/" + entity + "/" + className;
        if (!filePath.endsWith(".java")) {
            filePath += ".java";
        }

        File sourceFile = new File(filePath);
        Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjects(sourceFile);

        compiler.getTask(null, fileManager, null, null, null, compilationUnits).call();
        fileManager.close();

        // Load the class
        return (Class<RCode>) Class.forName(className.replace(".java", ""));
    }

    @Override
    public RDryResult getDryErrorResult(Object previousOutput, String message){

        List<Object> input = getInput(previousOutput);
        return new RDryResult(this, rflManger.getNextFunction(), input, message, null, "error");
    }

    @Override
    public RDryResult executeDry(Object previousOutput) {

        List<Object> input = getInput(previousOutput);

        Object dryInput, output;
        try {
            // The class name at position 1 is what the dry result reports as its input. Position 0
            // is the operation code and position 2 the payload.
            dryInput = input.get(1);
            RCode rCodeInstance = compileAndLoadClassInstance(rflManger.entity, (String)input.get(1), (String)input.get(0));
            output = rCodeInstance.execute(RQLUtils.toMap(input.get(2)));
        } catch (Exception e) {
            // Loading failures, construction failures and failures inside the user code all
            // surface here as an RFLError carrying only the message text.
            throw RFLError.error(e.getMessage());
        }

        Object transformedOutput = new RInputTransformer(config, rflManger.variableRegistry).transformOutput(output);
        // Registration happens before the result is built, so it takes place whether this step was
        // reached through executeDry or through execute.
        rflManger.variableRegistry.register(config, transformedOutput);

        return new RDryResult(this, rflManger.getNextFunction(), dryInput, transformedOutput, transformedOutput);
    }

    @Override
    public RFLFunction execute(Object previousOutput) {

        RDryResult dryResult = executeDry(previousOutput);
        // Returns whatever the next function's execute returns, so the rest of the chain runs as
        // nested calls inside this one.
        return dryResult.nextFunction.execute(dryResult.output);
    }

    @Override
    public void validate() throws RFLValidationException {
        // Passes 3 as both bounds, matching the three input positions that executeDry reads.
        config.validateInput(3, 3);
    }
}

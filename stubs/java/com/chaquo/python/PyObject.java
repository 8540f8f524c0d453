/*
 * Stand-in for Chaquopy's com.chaquo.python.PyObject (see Python.java). A module's callAttr runs
 * that function in a python3 process with the arguments as Python values and returns its result;
 * toString() gives the result's str(). A Python exception becomes a RuntimeException whose
 * message is Python's last line, e.g. "ValueError: bad game".
 */
package com.chaquo.python;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class PyObject {
    private static final String RUNNER = "import importlib, json, sys\n"
            + "sys.path.insert(0, sys.argv[1])\n"
            + "call = json.load(sys.stdin)\n"
            + "module = importlib.import_module(call['module'])\n"
            + "sys.stdout.write(str(getattr(module, call['function'])(*call['args'])))\n";

    private final String module;
    private final String text;

    PyObject(String module, String text) {
        this.module = module;
        this.text = text;
    }

    /**
     * Unlike Chaquopy's single interpreter, each call runs a fresh python3 process, so module
     * state does not persist between calls; arguments must be JSON-serialisable.
     */
    public PyObject callAttr(String name, Object... args) {
        try {
            ProcessBuilder builder = new ProcessBuilder("python3", "-c", RUNNER,
                    System.getProperty("vais.python.path", "src/main/python"));
            builder.environment().put("PYTHONIOENCODING", "utf-8");
            Process process = builder.start();
            try (OutputStream in = process.getOutputStream()) {
                in.write(new JSONObject().put("module", module).put("function", name)
                        .put("args", new JSONArray(Arrays.asList(args))).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
            errReader.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(process.getInputStream(), out);
            errReader.join();
            if (process.waitFor() != 0) {
                String[] lines = err.toString(StandardCharsets.UTF_8).trim().split("\n");
                throw new RuntimeException(lines[lines.length - 1]);
            }
            // Only str() of the result survives; callAttr on it calls the module's function again,
            // not an attribute of the result as in Chaquopy.
            return new PyObject(module, out.toString(StandardCharsets.UTF_8));
        } catch (IOException | org.json.JSONException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    private static void copy(InputStream from, ByteArrayOutputStream to) {
        try (InputStream in = from) {
            in.transferTo(to);
        } catch (IOException ignored) {
        }
    }

    @Override
    public String toString() {
        return text;
    }
}

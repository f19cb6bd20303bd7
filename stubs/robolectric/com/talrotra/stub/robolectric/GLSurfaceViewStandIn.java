/*
 * Stands in for the GL thread, EGL and GPU behind android.opengl.GLSurfaceView, which don't run under
 * Robolectric (the real setRenderer starts a thread that fails on EGL). A Robolectric shadow of
 * GLSurfaceView, registered for every run in src/test/resources/robolectric.properties.
 *
 * setRenderer starts a thread of its own that runs the app's GLSurfaceView.Renderer against a GL10
 * that accepts every call and draws nothing (glGenTextures hands out distinct names). The surface is
 * the view's laid-out size: once the view is attached and has a size the renderer gets
 * onSurfaceCreated and onSurfaceChanged (again when the size changes), then onDrawFrame continuously
 * or on requestRender, per the render mode, at most once per 16 ms as a display's refresh would
 * allow. queueEvent tasks run on that thread. onPause pauses it and, as on a device, drops the
 * surface and (unless the view preserves it) the context, so onResume brings onSurfaceCreated again;
 * onDetachedFromWindow stops the thread, and attaching again starts a new one; it also ends when
 * the next test starts (Robolectric's new application), as the process would. The holder's surface
 * callbacks change nothing: the stand-in's surface follows the view's layout.
 */
package com.talrotra.stub.robolectric;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(GLSurfaceView.class)
public class GLSurfaceViewStandIn extends ShadowSurfaceView {

    private static final long REFRESH_MILLIS = 16;

    @RealObject
    private GLSurfaceView view;

    private final Object lock = new Object();
    private final ArrayList<Runnable> events = new ArrayList<Runnable>();
    private GLSurfaceView.Renderer renderer;
    private Thread thread;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean renderRequested = true;
    private boolean paused = false;
    private boolean pauseReached = false;
    private boolean exit = false;
    private boolean detached = false;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        start();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        synchronized (lock) {
            this.renderMode = renderMode;
            lock.notifyAll();
        }
    }

    @Implementation
    protected int getRenderMode() {
        synchronized (lock) {
            return renderMode;
        }
    }

    @Implementation
    protected void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        synchronized (lock) {
            events.add(r);
            lock.notifyAll();
        }
    }

    /** Returns once the thread has stopped drawing, as the real one does. */
    @Implementation
    protected void onPause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
            while (thread != null && thread != Thread.currentThread() && !pauseReached && !exit) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Implementation
    protected void onResume() {
        synchronized (lock) {
            paused = false;
            pauseReached = false;
            renderRequested = true;
            lock.notifyAll();
        }
    }

    /** What the real one adds to SurfaceView's (ShadowSurfaceView's here) is restarting a stopped thread. */
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (detached && renderer != null) {
            start();
        }
        detached = false;
    }

    @Implementation
    protected void onDetachedFromWindow() {
        stop();
        detached = true;
        reflector(GLSurfaceViewReflector.class, view).onDetachedFromWindow();
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void start() {
        final Object application = RuntimeEnvironment.getApplication();
        synchronized (lock) {
            exit = false;
            thread = new Thread(new Runnable() {
                public void run() {
                    guardedRun(application);
                }
            }, "GLThread stand-in");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void stop() {
        Thread stopped;
        synchronized (lock) {
            exit = true;
            lock.notifyAll();
            stopped = thread;
            thread = null;
        }
        if (stopped != null && stopped != Thread.currentThread()) {
            try {
                stopped.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void guardedRun(Object application) {
        final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, new NoDrawingGL());
        boolean haveContext = false;
        int surfaceWidth = 0;
        int surfaceHeight = 0;
        try {
            for (;;) {
                Runnable event = null;
                int width = 0;
                int height = 0;
                synchronized (lock) {
                    for (;;) {
                        if (exit || RuntimeEnvironment.getApplication() != application) {
                            return;
                        }
                        if (!events.isEmpty()) {
                            event = events.remove(0);
                            break;
                        }
                        if (paused) {
                            surfaceWidth = 0;
                            surfaceHeight = 0;
                            haveContext = haveContext && view.getPreserveEGLContextOnPause();
                            pauseReached = true;
                            lock.notifyAll();
                            lock.wait(REFRESH_MILLIS);
                            continue;
                        }
                        width = view.getWidth();
                        height = view.getHeight();
                        if (view.isAttachedToWindow() && width > 0 && height > 0
                                && (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || renderRequested
                                || width != surfaceWidth || height != surfaceHeight)) {
                            renderRequested = false;
                            break;
                        }
                        lock.wait(REFRESH_MILLIS);
                    }
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                if (!haveContext) {
                    renderer.onSurfaceCreated(gl, null);
                    haveContext = true;
                }
                if (width != surfaceWidth || height != surfaceHeight) {
                    renderer.onSurfaceChanged(gl, width, height);
                    surfaceWidth = width;
                    surfaceHeight = height;
                }
                final long frameStart = System.nanoTime();
                renderer.onDrawFrame(gl);
                final long left = REFRESH_MILLIS - (System.nanoTime() - frameStart) / 1000000;
                if (left > 0) {
                    Thread.sleep(left);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /** Accepts every GL10 call and draws nothing; texture names count up from 1. */
    private static final class NoDrawingGL implements InvocationHandler {
        private int nextTextureName = 1;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if ("glGenTextures".equals(method.getName())) {
                final int n = (Integer) args[0];
                for (int i = 0; i < n; i++) {
                    if (args[1] instanceof int[]) {
                        ((int[]) args[1])[(Integer) args[2] + i] = nextTextureName++;
                    } else {
                        final IntBuffer names = (IntBuffer) args[1];
                        names.put(names.position() + i, nextTextureName++);
                    }
                }
            }
            final Class<?> type = method.getReturnType();
            if (type == int.class) {
                return 0;
            }
            if (type == boolean.class) {
                return false;
            }
            return null;
        }
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }
}

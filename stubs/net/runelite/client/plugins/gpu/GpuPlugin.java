// Stand-in for RuneLite's GPU renderer (the host is not served here). It does not draw the game; it
// holds a real OpenGL 3.3 core context (a hidden GLFW window drawing into its own framebuffer) and,
// in preSceneDraw, clears the frame and leaves bound a program whose worldProj uniform maps
// scene-local (x, height, y) to clip space from the client's camera, as the real renderer does.
package net.runelite.client.plugins.gpu;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import net.runelite.api.Client;
import net.runelite.api.Perspective;
import net.runelite.api.Scene;
import net.runelite.api.hooks.DrawCallbacks;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Unlike RuneLite's GpuPlugin, which extends Plugin and gets the client by injection, this stub is
 * a plain DrawCallbacks built with the client and started by direct calls.
 */
public class GpuPlugin implements DrawCallbacks
{
    private static final String VERTEX_SHADER = "#version 330 core\n" +
        "layout(location=0) in vec3 position;\n" +
        "uniform mat4 worldProj;\n" +
        "void main(){ gl_Position=worldProj*vec4(position,1.0); }\n";
    private static final String FRAGMENT_SHADER = "#version 330 core\n" +
        "out vec4 color;\n" +
        "void main(){ color=vec4(1.0); }\n";

    private final Client client;
    private long window;
    private GLCapabilities capabilities;
    private int width;
    private int height;
    private int framebuffer;
    private int program;
    private int worldProjLocation;
    private int vertexArray;

    public GpuPlugin(Client client)
    {
        this.client = client;
    }

    public void startUp()
    {
        if (!GLFW.glfwInit())
        {
            throw new IllegalStateException("GLFW could not start; is a display (Xvfb) set?");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(64, 64, "GpuPlugin stand-in", 0, 0);
        if (window == 0)
        {
            throw new IllegalStateException("No OpenGL 3.3 core context could be created");
        }
        GLFW.glfwMakeContextCurrent(window);
        capabilities = GL.createCapabilities();

        // The frame size is read once here; unlike RuneLite's renderer, nothing resizes these
        // buffers when the viewport changes later.
        width = client.getViewportWidth();
        height = client.getViewportHeight();
        framebuffer = GL30C.glGenFramebuffers();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer);
        attach(GL30C.GL_RGBA8, GL30C.GL_COLOR_ATTACHMENT0);
        attach(GL30C.GL_DEPTH_COMPONENT24, GL30C.GL_DEPTH_ATTACHMENT);

        program = GL30C.glCreateProgram();
        for (int type : new int[]{GL30C.GL_VERTEX_SHADER, GL30C.GL_FRAGMENT_SHADER})
        {
            final int shader = GL30C.glCreateShader(type);
            GL30C.glShaderSource(shader, type == GL30C.GL_VERTEX_SHADER ? VERTEX_SHADER : FRAGMENT_SHADER);
            GL30C.glCompileShader(shader);
            GL30C.glAttachShader(program, shader);
            GL30C.glDeleteShader(shader);
        }
        GL30C.glLinkProgram(program);
        worldProjLocation = GL30C.glGetUniformLocation(program, "worldProj");
        vertexArray = GL30C.glGenVertexArrays();
    }

    private void attach(int format, int attachment)
    {
        final int renderbuffer = GL30C.glGenRenderbuffers();
        GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, renderbuffer);
        GL30C.glRenderbufferStorage(GL30C.GL_RENDERBUFFER, format, width, height);
        GL30C.glFramebufferRenderbuffer(GL30C.GL_FRAMEBUFFER, attachment, GL30C.GL_RENDERBUFFER, renderbuffer);
    }

    public void shutDown()
    {
        GLFW.glfwMakeContextCurrent(0);
        GL.setCapabilities(null);
        GLFW.glfwDestroyWindow(window);
        window = 0;
    }

    @Override
    public void preSceneDraw(Scene scene, float cameraX, float cameraY, float cameraZ, float cameraPitch, float cameraYaw)
    {
        GLFW.glfwMakeContextCurrent(window);
        GL.setCapabilities(capabilities);
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer);
        GL30C.glViewport(0, 0, width, height);
        GL30C.glClearColor(0.08f, 0.09f, 0.11f, 1f);
        // Depth is cleared to 0 because what is drawn over the scene keeps the greater depth.
        GL30C.glClearDepth(0);
        GL30C.glClear(GL30C.GL_COLOR_BUFFER_BIT | GL30C.GL_DEPTH_BUFFER_BIT);
        GL30C.glUseProgram(program);
        GL30C.glUniformMatrix4fv(worldProjLocation, false, Perspective.worldProjection(client));
        GL30C.glBindVertexArray(vertexArray);
    }

    /**
     * The frame as drawn so far, top row first.
     */
    public BufferedImage readFrame()
    {
        GLFW.glfwMakeContextCurrent(window);
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer);
        final ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        GL30C.glReadPixels(0, 0, width, height, GL30C.GL_RGBA, GL30C.GL_UNSIGNED_BYTE, pixels);
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                final int i = ((height - 1 - y) * width + x) * 4;
                image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8
                    | (pixels.get(i + 2) & 0xFF));
            }
        }
        return image;
    }
}

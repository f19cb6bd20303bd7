/*
 * Draws one layer of sprites through OpenGL ES 1.x fixed-function calls, in two groups. Constant
 * quads are written once into preallocated position and texcoord buffers as triangle lists, all
 * from the single atlas set by setConstantQuadsImage, and stay until removed by the handle
 * returned at submission. Dynamic quads are submitted again for each frame into a
 * MovingRectsArray; on flushQuads they are sorted by atlas, drawn from one shared unit quad
 * transformed per sprite, then cleared. flushQuads draws constant quads first, so dynamic ones
 * appear over them, and each group is guarded by its own lock object, held both by submission and
 * by flushQuads.
 */
package com.talrotra.lib.core.graphics.opengl.render.sprites;

import android.graphics.Rect;

import com.talrotra.lib.core.graphics.opengl.GeometryPrimitives;
import com.talrotra.lib.core.graphics.opengl.texture.AtlasesStorage;
import com.talrotra.lib.core.graphics.opengl.texture.ImageLoadingException;
import com.talrotra.lib.core.graphics.opengl.texture.PatchOnAtlas;
import com.talrotra.lib.core.graphics.opengl.utils.DataBuffersUtils;
import com.talrotra.lib.utils.ColorFour;
import com.talrotra.lib.utils.FixedPoint;
import com.talrotra.lib.utils.containers.Visitor;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.microedition.khronos.opengles.GL10;

final class Layer {
    /**
     * Depth at which every quad's vertices are placed; the perspective step also translates by it
     * before rotating.
     */
    private static final float BASE_Z_LAYER = -2.0f;
    /**
     * Z offset applied after the x-axis rotation in the perspective step.
     */
    private static final float PERSPECTIVE_FACTOR = 2.0f;
    private static final String LOG_TAG = Layer.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);
    /**
     * Unit square centred on the origin in strip order; each dynamic quad scales it to width ×
     * height and translates it to the quad's centre, e.g. a 40×20 rect centred at (100,50) maps
     * corner (-0.5,-0.5) to (80,40).
     */
    private static final float[] IDENTITY_QUAD_VERTICES = {
            -0.5f, -0.5f, BASE_Z_LAYER,
                    0.5f, -0.5f, BASE_Z_LAYER,
                    -0.5f, 0.5f, BASE_Z_LAYER,
                    0.5f, 0.5f, BASE_Z_LAYER,
    };

    /**
     * One lock guards the constant-quad buffers and handle list, the other the dynamic array, so
     * work on one group does not block the other.
     */
    private final Object constantQuadsLatch = new Object();
    private final Object dynamicQuadsLatch = new Object();
    private final QuadsDrawer quadsDrawer = new QuadsDrawer();

    private final int id;
    private final AtlasesStorage textures;
    /**
     * Fixed at construction; with 0 the constant buffers stay null and the handle list stays
     * empty, so every constant submission is refused by the limit check.
     */
    private final int maxConstantQuads;

    //  ---------- only constant quads arrays/lists and their synchronization -------------
    private FloatBuffer constantQuadsPositionsBuffer = null;
    private FloatBuffer constantQuadsTexcoordsBuffer = null;
    /**
     * The handle at list index i owns the floats of quad i in both constant buffers; removal keeps
     * the list dense by moving the last quad into the hole.
     */
    private ArrayList<FixedCoordQuadHandle> constantQuadsHandles = new ArrayList<FixedCoordQuadHandle>(0);
    //  ---------- identity quad geometry ----------
    private final FloatBuffer identityQuadVertices = DataBuffersUtils.allocateFloatBuffer(GeometryPrimitives.FLOATS_ON_POSITIONS_STRIP);

    /**
     * Atlas every constant quad must come from; submissions and image changes compare the patch's
     * atlas against it and throw on a mismatch.
     */
    private int atlasId = AtlasesStorage.INVALID_ATLAS_ID;
    /**
     * Replaced by resetGL; every draw call goes through the current value.
     */
    private GL10 gl;
    /**
     * Null when maxDynamicQuads is 0; the dynamic submit, clear and flush paths check this first.
     */
    private MovingRectsArray dynamicQuads;
    private boolean scrolling = true;

    /**
     * Validates arguments, fills the identity quad and preallocates storage for both groups;
     * nothing grows later, so the capacities are hard limits.
     */
    Layer(int id, AtlasesStorage textures, GL10 openGLInterface, int maxConstantQuads, int maxDynamicQuads) {
        if (textures == null) {
            throw new IllegalArgumentException("'textures' must be non-null reference");
        }
        if (openGLInterface == null) {
            throw new IllegalArgumentException("'openGLInterface' must be non-null reference");
        }
        if (maxConstantQuads < 0) {
            throw new IllegalArgumentException("'maxConstantQuads' must be non-null reference");
        }
        if (maxDynamicQuads < 0) {
            throw new IllegalArgumentException("'maxDynamicQuads' must be non-null reference");
        }
        gl = openGLInterface;
        this.textures = textures;
        this.id = id;
        //  create identity quad
        createIdentityQuadGeometry();
        //  create storages
        if (maxDynamicQuads > 0) {
            dynamicQuads = new MovingRectsArray(maxDynamicQuads);
        }
        //  create constant quads stuff
        this.maxConstantQuads = maxConstantQuads;
        if (maxConstantQuads > 0) {
            // Buffer sizes are capacity × list vertices per quad × floats per vertex, one stride
            // for positions and another for texcoords.
            final int floatsOnConstantQuadsPositions = maxConstantQuads * GeometryPrimitives.FLOATS_PER_POSITION * GeometryPrimitives.VERTICES_IN_PRIMITIVE_USING_LIST;
            final int floatsOnConstantQuadsTexcoords = maxConstantQuads * GeometryPrimitives.FLOATS_PER_TEXCOORD * GeometryPrimitives.VERTICES_IN_PRIMITIVE_USING_LIST;
            constantQuadsHandles = new ArrayList<FixedCoordQuadHandle>(maxConstantQuads);
            constantQuadsPositionsBuffer = DataBuffersUtils.allocateFloatBuffer(floatsOnConstantQuadsPositions);
            constantQuadsTexcoordsBuffer = DataBuffersUtils.allocateFloatBuffer(floatsOnConstantQuadsTexcoords);
        }
    }

    /**
     * The layer keeps its vertex data in client-side buffers passed on every draw and asks
     * textures for handles at draw time, so only the interface reference is swapped.
     */
    void resetGL(final GL10 openGLInterface) {
        gl = openGLInterface;
    }

    private void createIdentityQuadGeometry() {
        identityQuadVertices.put(IDENTITY_QUAD_VERTICES);
        // Rewind so glVertexPointer reads from the first vertex.
        identityQuadVertices.position(0);
    }

    /**
     * Returns an opaque handle for changeConstantQuadImage and removeConstantQuad, or null when
     * quad is null or capacity is reached; both cases are logged rather than thrown. A patch from
     * a different atlas than atlasId throws IllegalStateException.
     */
    public Object submitConstantQuadOrNull(final Rect quad, final int imageUid) {
        FixedCoordQuadHandle result = null;
        if (quad == null) {
            LOG.severe("'submitConstantQuad': came null quad");
        } else {
            synchronized (constantQuadsLatch) {
                if (maxConstantQuads <= constantQuadsHandles.size()) {
                    LOG.severe("'submitConstantQuad': reached constant quads limit");
                } else {
                    //  image patch on texture atlas
                    final PatchOnAtlas imagePatch = textures.getPatch(imageUid);
                    if (imagePatch.getAtlasId() != atlasId) {
                        throw new IllegalStateException(imagePatch.getAtlasId() + " !=" + atlasId + ": all constant quads must have same texture atlas!");
                    }
                    // The new quad goes at the end: its slot index equals the current count, and
                    // its position floats start at count × FLOATS_ON_POSITIONS_LIST, e.g. index 2
                    // starts at 2 × FLOATS_ON_POSITIONS_LIST.
                    final int quadsBeforeAddition = constantQuadsHandles.size();
                    result = new FixedCoordQuadHandle(quadsBeforeAddition, id);
                    constantQuadsHandles.add(result);
                    //  copy quad vertices
                    int base = quadsBeforeAddition * GeometryPrimitives.FLOATS_ON_POSITIONS_LIST;
                    // Two triangles, (left,top),(right,top),(left,bottom) and
                    // (right,top),(right,bottom),(left,bottom), sharing one diagonal; absolute
                    // puts leave the buffer position where glVertexPointer expects it.
                    constantQuadsPositionsBuffer.put(base++, quad.left);
                    constantQuadsPositionsBuffer.put(base++, quad.top);
                    constantQuadsPositionsBuffer.put(base++, BASE_Z_LAYER);
                    constantQuadsPositionsBuffer.put(base++, quad.right);
                    constantQuadsPositionsBuffer.put(base++, quad.top);
                    constantQuadsPositionsBuffer.put(base++, BASE_Z_LAYER);
                    constantQuadsPositionsBuffer.put(base++, quad.left);
                    constantQuadsPositionsBuffer.put(base++, quad.bottom);
                    constantQuadsPositionsBuffer.put(base++, BASE_Z_LAYER);
                    constantQuadsPositionsBuffer.put(base++, quad.right);
                    constantQuadsPositionsBuffer.put(base++, quad.top);
                    constantQuadsPositionsBuffer.put(base++, BASE_Z_LAYER);
                    constantQuadsPositionsBuffer.put(base++, quad.right);
                    constantQuadsPositionsBuffer.put(base++, quad.bottom);
                    constantQuadsPositionsBuffer.put(base++, BASE_Z_LAYER);
                    constantQuadsPositionsBuffer.put(base++, quad.left);
                    constantQuadsPositionsBuffer.put(base++, quad.bottom);
                    constantQuadsPositionsBuffer.put(base, BASE_Z_LAYER);
                    // Texcoords use the same slot index with their own per-quad stride, so vertex
                    // and texcoord data stay aligned for glDrawArrays.
                    imagePatch.writeTexcoords(constantQuadsTexcoordsBuffer, quadsBeforeAddition * GeometryPrimitives.FLOATS_ON_TEXCOORDS_LIST);
                }
            }
        }
        return result;
    }

    /**
     * Sets the atlas that constant quads must belong to and that renderConstantQuads binds; quads
     * already submitted are not rechecked.
     */
    public void setConstantQuadsImage(final int atlasId) {
        this.atlasId = atlasId;
    }

    /**
     * Rewrites only the texcoords of that quad in place; its position and slot stay the same. The
     * handle must come from this layer and still be live, since its index is used directly.
     */
    public void changeConstantQuadImage(final Object quadHandle, final int newImageUid) {
        synchronized (constantQuadsLatch) {
            if (constantQuadsHandles.size() == 0) {
                LOG.severe("'removeConstantQuad' called, but no constant quads found");
            } else {
                if (quadHandle == null) {
                    throw new IllegalArgumentException("'quadHandle' must be non-null reference");
                }
                //  image patch on texture atlas
                final PatchOnAtlas imagePatch = textures.getPatch(newImageUid);
                if (imagePatch.getAtlasId() != atlasId) {
                    throw new IllegalStateException("all constant quads must have same texture atlas!");
                }
                final int indexToModify = ((FixedCoordQuadHandle) quadHandle).getIndexInArray();
                imagePatch.writeTexcoords(constantQuadsTexcoordsBuffer, indexToModify * GeometryPrimitives.FLOATS_ON_TEXCOORDS_LIST);
            }
        }
    }

    /**
     * Removes by swap-with-last: the last quad's floats and handle move into the freed slot and
     * that handle's index is updated, so other handles stay valid and the buffers stay dense.
     * Example: with 5 quads, removing index 1 copies quad 4's data into slot 1 and the list
     * shrinks to 4.
     */
    public void removeConstantQuad(final Object quadHandle) {
        synchronized (constantQuadsLatch) {
            if (constantQuadsHandles.size() == 0) {
                LOG.severe("'removeConstantQuad' called, but no constant quads found");
            } else {
                final int constantQuadsCount = constantQuadsHandles.size();
                // With one quad the handle is not inspected; clearing the list is enough because
                // the draw count comes from the list size, so leftover floats are not drawn.
                if (1 == constantQuadsCount) {
                    constantQuadsHandles.clear();
                } else {
                    final int indexToModify = ((FixedCoordQuadHandle) quadHandle).getIndexInArray();
                    if (indexToModify < constantQuadsCount - 1) {
                        //  copy positions of the last quad onto the position of the removed one
                        int floatToEraseIndex = indexToModify * GeometryPrimitives.FLOATS_ON_POSITIONS_LIST;
                        int lastFloatToEraseIndex = floatToEraseIndex + GeometryPrimitives.FLOATS_ON_POSITIONS_LIST;
                        int indexInLastQuadData = (constantQuadsCount - 1) * GeometryPrimitives.FLOATS_ON_POSITIONS_LIST;
                        copyFromEnd(floatToEraseIndex, lastFloatToEraseIndex, indexInLastQuadData, constantQuadsPositionsBuffer);
                        //  copy texcoords of the last quad onto the position of the removed one
                        floatToEraseIndex = indexToModify * GeometryPrimitives.FLOATS_ON_TEXCOORDS_LIST;
                        lastFloatToEraseIndex = floatToEraseIndex + GeometryPrimitives.FLOATS_ON_TEXCOORDS_LIST;
                        indexInLastQuadData = (constantQuadsCount - 1) * GeometryPrimitives.FLOATS_ON_TEXCOORDS_LIST;
                        copyFromEnd(floatToEraseIndex, lastFloatToEraseIndex, indexInLastQuadData, constantQuadsTexcoordsBuffer);
                        //  move the last handle into the freed slot
                        final FixedCoordQuadHandle last =
                                constantQuadsHandles.get(constantQuadsCount - 1);
                        constantQuadsHandles.set(indexToModify, last);
                        last.setIndexInArray(indexToModify);
                        constantQuadsHandles.remove(constantQuadsCount - 1);
                    } else {
                        // Removing the last slot needs no copying; shrinking the list drops it
                        // from the draw count.
                        constantQuadsHandles.remove(indexToModify);
                    }
                }
            }
        }
    }

    /**
     * Copies the range [floatToEraseIndex, lastFloatToEraseIndex) from the float at
     * indexInLastQuadData onward with absolute get and put, so the buffer position is unchanged.
     */
    private static void copyFromEnd(int floatToEraseIndex, int lastFloatToEraseIndex, int indexInLastQuadData, FloatBuffer dataToModify) {
        while (floatToEraseIndex != lastFloatToEraseIndex) {
            final float value = dataToModify.get(indexInLastQuadData);
            dataToModify.put(floatToEraseIndex, value);
            ++floatToEraseIndex;
            ++indexInLastQuadData;
        }
    }

    public int getAtlasId() {
        return atlasId;
    }

    /**
     * Forgets all submitted dynamic quads; the pooled rect objects are kept for reuse.
     */
    public void clearDynamicQuads() {
        if (dynamicQuads != null) {
            synchronized (dynamicQuadsLatch) {
                dynamicQuads.clear();
            }
        }
    }

    /**
     * Short form with no tilt and a null color, which keeps the reused slot's existing color.
     */
    public void submitDynamicQuad(Rect quad, int angleInDegrees, int imageId) {
        submitDynamicQuad(quad, angleInDegrees, imageId, 0, 0, null);
    }

    /**
     * Stores the quad by centre, size and angle, each cast to short, so values outside the short
     * range wrap. A null quad is ignored and a full store logs and drops the quad. Quads last only
     * until the next flushQuads.
     */
    public void submitDynamicQuad(Rect quad,
                                  int zAngleInDegrees, int imageId,
                                  float perspectiveAngle, float perspectivePivot,
                                  ColorFour color) {
        if (dynamicQuads == null) {
            LOG.severe("submitConstantQuad: internal storage for dynamic quads has not been created");
        } else {
            synchronized (dynamicQuadsLatch) {
                if (quad != null) {
                    if (dynamicQuads.hasFreeSlot()) {
                        final int x = quad.centerX();
                        final int y = quad.centerY();
                        final int width = quad.width();
                        final int height = quad.height();
                        final MovingRect dynamicQuad = dynamicQuads.addQuad((short) x, (short) y, (short) width, (short) height, (short) zAngleInDegrees, imageId, color);
                        // Called on every submit so a reused slot does not keep tilt from an
                        // earlier frame; an angle of 0 means no tilt when drawn.
                        dynamicQuad.setupPerspective(perspectiveAngle, perspectivePivot);
                    } else {
                        LOG.severe("submitConstantQuad : internal storage is full, quad dropped");
                    }
                }
            }
        }
    }

    /**
     * Draws this frame: constant quads first, then dynamic quads on top, releasing the constant
     * lock before taking the dynamic one.
     */
    public void flushQuads() {
        //  1 render constant quads
        synchronized (constantQuadsLatch) {
            if (constantQuadsHandles.size() > 0) {
                renderConstantQuads();
            }
        }
        //  2 render dynamic quads
        if (dynamicQuads != null) {
            synchronized (dynamicQuadsLatch) {
                renderDynamicQuads();
            }
        }
    }

    /**
     * Sorting groups quads by atlas, so QuadsDrawer rebinds textures mainly between groups; object
     * sorting in Arrays.sort is stable, so within an atlas submission order is draw order.
     * Clearing afterwards means dynamic quads must be resubmitted each frame.
     */
    private void renderDynamicQuads() {
        dynamicQuads.sort();
        // Every dynamic quad shares the identity quad as positions; QuadsDrawer applies each one's
        // transform.
        gl.glVertexPointer(GeometryPrimitives.FLOATS_PER_POSITION, GL10.GL_FLOAT, 0, identityQuadVertices);
        quadsDrawer.reset();
        dynamicQuads.visitContent(quadsDrawer);
        dynamicQuads.clear();
    }

    /**
     * Draws all constant quads with one bind and one glDrawArrays call of handles × list vertices.
     * If the atlas cannot be loaded, the error is logged and constant quads are skipped this
     * frame.
     */
    private void renderConstantQuads() {
        try {
            final int constantQuadsTextureHandle = textures.ensureAtlasIsLoaded(atlasId);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, constantQuadsTextureHandle);
            gl.glVertexPointer(GeometryPrimitives.FLOATS_PER_POSITION, GL10.GL_FLOAT, 0, constantQuadsPositionsBuffer);
            gl.glTexCoordPointer(GeometryPrimitives.FLOATS_PER_TEXCOORD, GL10.GL_FLOAT, 0, constantQuadsTexcoordsBuffer);
            // Constant quads have no tint, so the GL color is set to white; GL keeps the last
            // color set, which could be a dynamic quad's tint from the previous flush.
            final ColorFour white = ColorFour.WHITE;
            gl.glColor4x(white.getFixedPointR(), white.getFixedPointG(), white.getFixedPointB(), white.getFixedPointA());
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, constantQuadsHandles.size() * GeometryPrimitives.VERTICES_IN_PRIMITIVE_USING_LIST);
        } catch (final ImageLoadingException e) {
            LOG.severe("error while rendering constant quads: " + e.getMessage());
        }
    }

    /**
     * Saves and restores the current GL matrix around translate calls, so calls must be paired.
     */
    public void pushTranslation() {
        gl.glPushMatrix();
    }

    public void popTranslation() {
        gl.glPopMatrix();
    }

    /**
     * Shifting by FixedPoint.INTEGER_SHIFT turns whole units into the fixed-point values
     * glTranslatex takes.
     */
    public void translate(int x, int y) {
        gl.glTranslatex(x << FixedPoint.INTEGER_SHIFT, y << FixedPoint.INTEGER_SHIFT, 0);
    }

    /**
     * Visitor applied to each live dynamic quad; it remembers the last bound texture handle across
     * the visits of one flush.
     */
    private final class QuadsDrawer implements Visitor<MovingRect> {
        private int currentTextureHandle = 0;

        /**
         * Run before each pass so the first quad compares against 0 and is bound unless its handle
         * is 0.
         */
        void reset() {
            currentTextureHandle = 0;
        }

        @Override
        public void visit(MovingRect target) {
            if (target != null) {
                final PatchOnAtlas texturePatch = textures.ensurePatchIsInMemory(target.getImageIndex());
                final int textureHandle = texturePatch.getTextureHandle();
                if (currentTextureHandle != textureHandle) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle);
                    currentTextureHandle = textureHandle;
                }
                // Per-quad matrix: translate to the centre, scale the unit quad to width × height
                // with z scale 1, optional x-axis tilt, then z rotation; the pop restores the
                // matrix for the next quad.
                gl.glPushMatrix();
                gl.glTranslatex(target.getX() << FixedPoint.INTEGER_SHIFT, target.getY() << FixedPoint.INTEGER_SHIFT, 0);
                gl.glScalex(target.getWidth() << FixedPoint.INTEGER_SHIFT, target.getHeight() << FixedPoint.INTEGER_SHIFT, FixedPoint.FIXED_POINT_ONE);
                //  xRot perspective
                final float xAxisAngle = target.getPerspectiveAngle();
                // Tilts about a horizontal axis placed at the pivot; because the scale is already
                // applied, the pivot is in quad heights, so 0 puts the axis through the centre and
                // 0.5 on the edge at +0.5.
                if (0 != xAxisAngle) {
                    final float pivot = target.getPerspectivePivotRelativeToTop();
                    gl.glTranslatef(0, pivot, BASE_Z_LAYER);
                    gl.glRotatef(xAxisAngle, 1.0f, 0, 0);
                    gl.glTranslatef(0, -pivot, PERSPECTIVE_FACTOR);
                }
                //  zRot
                final short zAxisAngle = target.getAngle();
                if (zAxisAngle != 0) {
                    // Whole degrees converted to fixed point for glRotatex about the z axis.
                    final int zRot = zAxisAngle << FixedPoint.INTEGER_SHIFT;
                    gl.glRotatex(zRot, 0, 0, FixedPoint.FIXED_POINT_ONE);
                }
                // Texcoords come from each patch, while positions remain the identity quad set
                // before the visit.
                gl.glTexCoordPointer(GeometryPrimitives.FLOATS_PER_TEXCOORD, GL10.GL_FLOAT, 0, texturePatch.getTextureCoords());
                final ColorFour color = target.getColor();
                gl.glColor4x(color.getFixedPointR(), color.getFixedPointG(), color.getFixedPointB(), color.getFixedPointA());
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, GeometryPrimitives.VERTICES_IN_PRIMITIVE_USING_STRIP);
                gl.glPopMatrix();
            }
        }
    }

    public void setScrolling(final boolean value) {
        scrolling = value;
    }

    public boolean isScrolling() {
        return scrolling;
    }
}

/*
 * Reads atlas metadata XML, turns each atlas description into a RawAtlas with its patches,
 * registers the atlases in an AtlasesStorage and keeps two lookup maps: image path to packed patch
 * uid, and atlas alias to atlas index. Construction tells the storage how many metadata files
 * there are and then parses each file in turn. Each file's atlas nodes are read directly, and its
 * include nodes are followed to another map file on disk or to an xml resource. That file's
 * atlases are exported, and once every file is done the nonpaged atlases are finalized. Later
 * registration, lookups and recreation all take one shared monitor. Most malformed entries are
 * logged and skip only the affected atlas or include.
 */
package com.talrotra.lib.core.graphics.resources.bitmap;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.talrotra.lib.core.graphics.Patch;
import com.talrotra.lib.core.graphics.opengl.texture.AtlasesStorage;
import com.talrotra.lib.core.graphics.opengl.texture.AtlasesUtils;
import com.talrotra.lib.core.graphics.opengl.texture.ImageLoadingException;
import com.talrotra.lib.core.graphics.opengl.texture.ImageNotFoundException;
import com.talrotra.lib.utils.XmlNodeVisitor;
import com.talrotra.lib.utils.XmlTraversal;
import com.talrotra.lib.utils.file.FileSource;
import com.talrotra.lib.utils.file.XmlProvider;
import com.talrotra.lib.utils.mutable.MutableIntHolder;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class AtlasesLoader {
    private static final String LOG_TAG = AtlasesLoader.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    private static final String NODE_ATLAS = "atlas";
    private static final String NODE_INCLUDE = "include";
    private static final String ATTRIBUTE_FILE_NAME = "filename";
    private static final String ATTRIBUTE_ALIAS = "alias";
    private static final String ATTRIBUTE_BITMAP_WIDTH = "bitmap_width";
    private static final String ATTRIBUTE_BITMAP_HEIGHT = "bitmap_height";
    private static final String ATTRIBUTE_POOL_TYPE = "pool_type";
    private static final String NONPAGED_POOL_TYPE = "nonpaged";

    /**
     * Keyed by an image node's "path" attribute; the value packs the atlas index and the patch's
     * position within that atlas. If a later atlas lists the same path, its entry overwrites the
     * earlier one.
     */
    private final TObjectIntHashMap<String> filesInAtlases = new TObjectIntHashMap<String>();
    /**
     * Keyed by the atlas alias, which falls back to the bitmap file name; the value is the index
     * returned by imagesStorage.addAtlas.
     */
    private final TObjectIntHashMap<String> atlasesIndices = new TObjectIntHashMap<String>();
    private final Context context;
    private final AtlasesStorage imagesStorage;
    /**
     * Guards both maps and the storage for the public methods used after construction; the
     * constructor's own loading runs without it.
     */
    private final Object monitor = new Object();

    /**
     * Set from the context while parsing and used to resolve non-".xml" include names as xml
     * resources of this package.
     */
    private String applicationPackage;

    /**
     * Does all loading synchronously, so when the constructor returns every atlas that could be
     * parsed is already in the store. An empty list still calls prepare with zero and then
     * finalize.
     */
    public AtlasesLoader(Context context, ArrayList<FileSource> metaDataFiles, AtlasesStorage store) {
        if (null == context) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }
        if (null == metaDataFiles) {
            throw new IllegalArgumentException("'metaDataFile' must be non-null reference");
        }
        if (null == store) {
            throw new IllegalArgumentException("'store' must be non-null reference");
        }

        this.context = context;
        this.imagesStorage = store;
        construct(metaDataFiles);
    }

    /**
     * Registers atlases built elsewhere, for example through parseIncludedAtlas, under the
     * monitor. An empty list returns without taking the lock.
     */
    public void addAtlases(ArrayList<RawAtlas> source) {
        if (null == source) {
            throw new IllegalArgumentException("'source' must be non-null reference");
        }
        if (source.isEmpty()) {
            return;
        }

        synchronized (monitor) {
            exportAtlasesToImageStore(source);
        }
    }

    private void construct(ArrayList<FileSource> metaDataFiles) {
        // The storage is told the number of metadata files before any atlas is added. Finalization
        // runs only after every file has been processed, so the two calls must bracket the loop.
        imagesStorage.prepareForAtlasesLoading(metaDataFiles.size());

        for (int i = 0, metaDataFilesSize = metaDataFiles.size(); i < metaDataFilesSize; i++) {
            FileSource metaDataFile = metaDataFiles.get(i);

            construct(metaDataFile);
        }

        imagesStorage.finalizeNonpagedAtlases();
    }

    @SuppressWarnings("ConstantConditions")
    private void construct(FileSource constructedFrom) {
        XmlPullParser xmlParser;
        XmlProvider xmlProvider = constructedFrom.asXmlFile(context.getResources());

        try {
            xmlParser = xmlProvider.open();
            loadFromXml(xmlParser, constructedFrom);
        } catch (FileNotFoundException e) {
            LOG.severe("file was not found: can't construct AtlasesLoader");
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            LOG.severe("XmlPullParserException (" + e.getMessage() + "): can't construct AtlasesLoader");
        } finally {
            xmlProvider.close();
        }
    }

    private void loadFromXml(final XmlPullParser xmlParser, final FileSource constructedFrom) {
        if (null == imagesStorage) {
            throw new IllegalArgumentException("'store' must be non-null reference");
        }

        applicationPackage = context.getPackageName();

        // A null parser ends this file without exporting anything.
        if (null == xmlParser) {
            return;
        }

        try {
            // Counts the patches of every accepted atlas in this file, so both maps can be
            // presized before the export.
            final MutableIntHolder imagesCount = new MutableIntHolder(0);
            final ArrayList<RawAtlas> atlases = new ArrayList<RawAtlas>();

            // Visits each atlas and include element under the "atlases" root; both kinds of node
            // accumulate into the same atlases list.
            XmlTraversal.visitNodes(new String[]{NODE_ATLAS, NODE_INCLUDE}, "atlases", xmlParser, new XmlNodeVisitor() {
                // Created once per metadata file and re-pointed with setInput for each disk
                // include, instead of building a parser per include.
                private final XmlPullParser sdCardFileParser = XmlPullParserFactory.newInstance().newPullParser();

                @SuppressWarnings("ConstantConditions")
                @Override
                public void visit(XmlPullParser nodeHolder) throws IOException, XmlPullParserException {
                    // Include names ending in ".xml" (any letter case) are read from disk; any
                    // other name is looked up as an xml resource.
                    if (NODE_INCLUDE.equals(nodeHolder.getName())) {
                        String atlasMapFileName = nodeHolder.getAttributeValue(null, ATTRIBUTE_FILE_NAME);

                        if (null == atlasMapFileName) {
                            LOG.severe("found include tag without 'filename' attribute");
                        } else if (atlasMapFileName.toLowerCase().endsWith(".xml")) {
                            File atlasMapFile;

                            // For a metadata file on the file system, the include is resolved
                            // against that file's directory. Otherwise the name is used as a path
                            // as given.
                            if (constructedFrom.isGeneralFile()) {
                                atlasMapFile = new File(constructedFrom.getFile().getParentFile(), atlasMapFileName);
                            } else {
                                atlasMapFile = new File(atlasMapFileName);
                            }

                            FileReader fileReader;
                            try {
                                fileReader = new FileReader(atlasMapFile.getCanonicalPath());
                            } catch (FileNotFoundException e) {
                                // As a missing resource include below, a missing map file skips
                                // only this include.
                                LOG.severe("included atlas map file " + atlasMapFile + " was not found");
                                return;
                            }

                            try {
                                sdCardFileParser.setInput(fileReader);

                                // The map file is passed on as the patches map file of the atlas
                                // it describes.
                                parseIncludedAtlas(context, sdCardFileParser, imagesCount, atlases, atlasMapFile);
                            } catch (ImageNotFoundException e) {
                                LOG.severe("failed to parse included atlas from " + atlasMapFile + ": " + e.getMessage());
                            } finally {
                                fileReader.close();
                            }
                        } else {
                            // getIdentifier returns 0 when no such resource exists, and that case
                            // is only logged.
                            int resourceId = context.getResources().getIdentifier(atlasMapFileName, "xml", applicationPackage);

                            if (0 == resourceId) {
                                LOG.severe("resource " + atlasMapFileName + " was not found in app's package");
                            } else {
                                XmlResourceParser includedFile = context.getResources().getXml(resourceId);

                                try {
                                    // A resource include has no file on disk, so the atlas gets a
                                    // null map file.
                                    parseIncludedAtlas(context, includedFile, imagesCount, atlases, null);
                                } catch (ImageNotFoundException e) {
                                    LOG.severe("failed to parse included atlas from " + atlasMapFileName + ": " + e.getMessage());
                                } finally {
                                    includedFile.close();
                                }
                            }
                        }
                    } else {
                        try {
                            String atlasFile = nodeHolder.getAttributeValue(null, ATTRIBUTE_FILE_NAME);
                            String atlasAlias = nodeHolder.getAttributeValue(null, ATTRIBUTE_ALIAS);
                            String bitmapWidthString = xmlParser.getAttributeValue(null, ATTRIBUTE_BITMAP_WIDTH);
                            String bitmapHeightString = xmlParser.getAttributeValue(null, ATTRIBUTE_BITMAP_HEIGHT);

                            if (null == atlasFile) {
                                LOG.severe(String.format("found atlas tag without 'filename' attribute (line #%d)", xmlParser.getLineNumber()));
                            } else if (null == bitmapWidthString || null == bitmapHeightString) {
                                LOG.severe(String.format("found atlas tag without 'bitmap_width' or 'bitmap_height' attribute (line #%d)", xmlParser.getLineNumber()));
                            } else {
                                int bitmapWidth;
                                int bitmapHeight;

                                try {
                                    // A size that is not an integer, for example "512px", ends
                                    // this visit, so only this atlas is dropped and traversal
                                    // continues.
                                    bitmapWidth = Integer.parseInt(bitmapWidthString);
                                    bitmapHeight = Integer.parseInt(bitmapHeightString);
                                } catch (NumberFormatException e) {
                                    LOG.severe(String.format("error, while loading atlas" + atlasFile + ": " + e.getMessage()));
                                    return;
                                }

                                // Only a metadata file on the file system supplies a file for the
                                // atlas; resource metadata passes null.
                                File file = constructedFrom.isGeneralFile() ? constructedFrom.getFile() : null;
                                RawAtlas atlas = new RawAtlas(context, atlasFile, file, bitmapWidth, bitmapHeight);
                                atlas.setAlias(atlasAlias);

                                String poolTypeString = xmlParser.getAttributeValue(null, ATTRIBUTE_POOL_TYPE);

                                // Only the exact value "nonpaged" selects NON_PAGED; a missing or
                                // different value keeps the atlas's default pool.
                                if (AtlasesLoader.NONPAGED_POOL_TYPE.equals(poolTypeString)) {
                                    atlas.setPoolType(AtlasesStorage.PoolType.NON_PAGED);
                                }

                                loadRawAtlas(nodeHolder, atlas, imagesCount, atlases);
                            }
                        } catch (ImageNotFoundException e) {
                            LOG.severe(String.format("error, while loading atlas: " + e.getMessage()));
                        }
                    }
                }
            });

            // Presizing uses the counts gathered during traversal, e.g. 3 atlases with 40 patches
            // in total reserve room for 40 image entries and 3 atlas entries.
            filesInAtlases.ensureCapacity(imagesCount.getValue());
            atlasesIndices.ensureCapacity(atlases.size());
            // Export happens once per metadata file after its traversal finishes. An IOException
            // or XmlPullParserException escaping the traversal jumps past this line, so none of
            // that file's parsed atlases reach the store.
            exportAtlasesToImageStore(atlases);
        } catch (IOException e) {
            LOG.severe("<init>: failed to parse atlases meta data");
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            LOG.severe("<init>: failed to parse atlases meta data");
            e.printStackTrace();
        }
    }

    /**
     * Advances to the first atlas element of the given parser, builds that one atlas, appends it
     * to atlases and adds its patch count to imagesCount; any later atlas element in the same
     * document is not read. Nothing is registered in a store, so callers must pass the list on,
     * for example to addAtlases.
     */
    public static void parseIncludedAtlas(
            Context context,
            XmlPullParser xmlPullParser,
            MutableIntHolder imagesCount,
            ArrayList<RawAtlas> atlases,
            File atlasMapFile) throws XmlPullParserException, IOException, ImageNotFoundException {
        if (null == xmlPullParser) {
            throw new IllegalArgumentException("'xmlPullParser' must be non-null reference");
        }

        // getName is null at the document start, so the loop keeps advancing; hitting the end of
        // the document without an atlas element logs and adds nothing.
        while (!NODE_ATLAS.equals(xmlPullParser.getName())) {
            if (XmlPullParser.END_DOCUMENT == xmlPullParser.next()) {
                LOG.severe("found atlas map file without 'atlas' node");
                return;
            }
        }

        String fileName = xmlPullParser.getAttributeValue(null, ATTRIBUTE_FILE_NAME);
        String alias = xmlPullParser.getAttributeValue(null, ATTRIBUTE_ALIAS);
        String bitmapWidthString = xmlPullParser.getAttributeValue(null, ATTRIBUTE_BITMAP_WIDTH);
        String bitmapHeightString = xmlPullParser.getAttributeValue(null, ATTRIBUTE_BITMAP_HEIGHT);

        if (null == fileName) {
            LOG.severe("found atlas tag without 'filename' attribute");
        } else if (null == bitmapWidthString || null == bitmapHeightString) {
            LOG.severe("found atlas tag without 'bitmap_width' or 'bitmap_height' attribute(s)");
        } else {
            int bitmapWidth;
            int bitmapHeight;

            try {
                bitmapWidth = Integer.parseInt(bitmapWidthString);
                bitmapHeight = Integer.parseInt(bitmapHeightString);
            } catch (NumberFormatException e) {
                LOG.severe("failed to load atlas " + atlasMapFile + ": " + e.getMessage());
                return;
            }

            RawAtlas atlas = new RawAtlas(context, fileName, atlasMapFile, bitmapWidth, bitmapHeight);

            atlas.setAlias(alias);

            String poolTypeString = xmlPullParser.getAttributeValue(null, ATTRIBUTE_POOL_TYPE);

            if (AtlasesLoader.NONPAGED_POOL_TYPE.equals(poolTypeString)) {
                atlas.setPoolType(AtlasesStorage.PoolType.NON_PAGED);
            }

            // The parser is positioned on the atlas element, which loadAtlasPatches uses as the
            // parent of its image nodes.
            loadRawAtlas(xmlPullParser, atlas, imagesCount, atlases);

        }
    }

    /**
     * An IOException from the patch reading, including an image node with a missing attribute,
     * discards the whole atlas: it is not appended and imagesCount is unchanged.
     */
    private static void loadRawAtlas(XmlPullParser nodeHolder, RawAtlas atlas, MutableIntHolder imagesCount, ArrayList<RawAtlas> atlases) throws IOException, XmlPullParserException {
        if (null == atlases) {
            throw new IllegalArgumentException("'atlases' must be non-null reference");
        }

        try {
            loadAtlasPatches(nodeHolder, atlas);
        } catch (IOException e) {
            LOG.severe("failed to load patches of atlas " + atlas.getBitmapFileName() + ": " + e.getMessage());
            return;
        }
        imagesCount.increment(atlas.getPatches().size());

        atlases.add(atlas);
    }

    /**
     * Each atlas is added to the storage, then its alias is mapped to the returned index, then
     * each patch j gets its float rectangle and a uid packed from (atlasIndex, j). A failure of
     * any kind, even OutOfMemoryError, is logged and skips the rest of that atlas only. Entries
     * already written stay: if setPatchFloat throws at j = 3, the alias and patches 0 to 2 remain
     * mapped.
     */
    private void exportAtlasesToImageStore(ArrayList<RawAtlas> atlases) {
        if (null == atlases) {
            throw new IllegalArgumentException("'atlases' must be non-null reference");
        }

        for (int i = 0, atlasesCount = atlases.size(); i < atlasesCount; i++) {
            RawAtlas rawAtlas = atlases.get(i);
            ArrayList<RawPatch> patches = rawAtlas.getPatches();

            try {
                String atlasAlias = rawAtlas.getAlias();

                // A duplicate alias is only logged; the put below then points the alias at the new
                // index.
                if (atlasesIndices.containsKey(atlasAlias)) {
                    LOG.severe("atlas with alias " + atlasAlias + " already presented in the store: would be replaced");
                }

                final int patchesCount = patches.size();
                final int atlasIndex = imagesStorage.addAtlas(rawAtlas.getAtlasSource(), patchesCount, rawAtlas.getPoolType());

                atlasesIndices.put(atlasAlias, atlasIndex);

                for(int j = 0; j < patchesCount; j++ ) {
                    RawPatch patch = patches.get(j);
                    // The patch's position in the list becomes its index inside the atlas.
                    imagesStorage.setPatchFloat(patch.getTop(), patch.getLeft(), patch.getBottom(), patch.getRight(), atlasIndex, j);
                    filesInAtlases.put(patch.getSourceFilePath(), AtlasesUtils.packImageUid(atlasIndex, j));
                }
            } catch (ImageLoadingException e) {
                LOG.severe("failed to load atlas " + rawAtlas.getBitmapFileName() + ": " + e.getMessage());
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                LOG.severe("failed to load atlas (not enough memory) " + rawAtlas.getBitmapFileName() + ": " + e.getMessage());
                e.printStackTrace();
            } catch (Throwable e) {
                LOG.severe("failed to load atlas (unknown error) " + rawAtlas.getBitmapFileName() + ": " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the image elements at the level under the atlas element. Each must carry path, top,
     * left, bottom and right; any missing attribute throws and loses the whole atlas. A coordinate
     * that Float.parseFloat rejects skips only that image.
     */
    private static void loadAtlasPatches(XmlPullParser atlasNode, final RawAtlas atlas) throws IOException, XmlPullParserException {
        if (null == atlasNode || null == atlas) {
            throw new IllegalArgumentException("all arguments must be non-null references");
        }

        XmlTraversal.visitNodesOnSameLevel("image", NODE_ATLAS, atlasNode, new XmlNodeVisitor() {
            @Override
            public void visit(XmlPullParser nodeHolder) throws IOException, XmlPullParserException {
                String originalImageFilePath = nodeHolder.getAttributeValue(null, "path");
                String stringTop = nodeHolder.getAttributeValue(null, "top");
                String stringLeft = nodeHolder.getAttributeValue(null, "left");
                String stringBottom = nodeHolder.getAttributeValue(null, "bottom");
                String stringRight = nodeHolder.getAttributeValue(null, "right");

                if (null != originalImageFilePath && null != stringTop && null != stringLeft && null != stringRight && null != stringBottom) {
                    try {
                        float top = Float.parseFloat(stringTop);
                        float left = Float.parseFloat(stringLeft);
                        float bottom = Float.parseFloat(stringBottom);
                        float right = Float.parseFloat(stringRight);

                        atlas.addPatch(originalImageFilePath, top, left, bottom, right);
                    } catch (NumberFormatException e) {
                        LOG.severe("integer parsing error while loading atlases meta data: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    throw new IOException("not all attributes set up in 'image' node");
                }
            }
        });
    }

    /**
     * Delegates to the storage under the lock, so refilling cannot interleave with patch lookups
     * or addAtlases.
     */
    public void recreateAtlases() {
        synchronized (monitor) {
            imagesStorage.refillCache();
        }
    }

    public Patch getPatch(int patchUid) {
        synchronized (monitor) {
            return imagesStorage.getPatch(patchUid);
        }
    }

    public Patch ensurePatchLoaded(int patchUid) throws ImageNotFoundException {
        synchronized (monitor) {
            return imagesStorage.ensurePatchIsInMemory(patchUid);
        }
    }

    /**
     * The contains check is needed because a missing key would otherwise yield the map's no-entry
     * value instead of failing.
     */
    public int getPatchUid(String imageName) throws ImageNotFoundException {
        synchronized (monitor) {
            if (!filesInAtlases.contains(imageName)) {
                throw new ImageNotFoundException(imageName);
            }

            return filesInAtlases.get(imageName);
        }
    }

    /**
     * Same lookup as getPatchUid, then only the atlas part of the packed uid is returned.
     */
    public int getAtlasIndexByImageName(String imageName) throws ImageNotFoundException {
        synchronized (monitor) {
            if (!filesInAtlases.contains(imageName)) {
                throw new ImageNotFoundException(imageName);
            }

            return AtlasesUtils.extractAtlasIndex(filesInAtlases.get(imageName));
        }
    }

    /**
     * The key is the atlas alias, which equals the bitmap file name only when the atlas had no
     * alias attribute.
     */
    public int getAtlasIndex(String atlasFileName) throws ImageNotFoundException {
        synchronized (monitor) {
            if (!atlasesIndices.contains(atlasFileName)) {
                throw new ImageNotFoundException(atlasFileName);
            }

            return atlasesIndices.get(atlasFileName);
        }
    }
}

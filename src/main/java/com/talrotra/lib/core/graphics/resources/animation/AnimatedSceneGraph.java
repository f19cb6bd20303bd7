/*
 * Builds a tree of SceneNode objects with attached animations from an XML scene description, and
 * can make copies of that tree. load opens the file through FileSource and hands the pull parser
 * to parseXml. parseXml walks the events one by one and, while inside a node element, passes
 * sprite, transform, visibility and color elements to their parse methods. These methods share the
 * current node, its animation list and the active template name through instance fields. Every
 * node carries an AnimationTreeNode tag that mirrors the scene tree, and tree dependency rules are
 * applied to every node once parsing ends. Sprites below nodes whose name contains the template
 * marker are grouped so their textures can be swapped later, and makeCopy rebuilds the whole
 * structure, including those groups, with an iterative depth-first walk.
 */
package com.talrotra.lib.core.graphics.resources.animation;

import android.content.Context;
import android.content.res.Resources;

import com.talrotra.lib.core.graphics.Patch;
import com.talrotra.lib.core.graphics.animation.KeyFrameAnimation;
import com.talrotra.lib.core.graphics.animation.KeyFrameInterpolator;
import com.talrotra.lib.core.graphics.opengl.render.graph.MinimalistColor;
import com.talrotra.lib.core.graphics.opengl.render.graph.RenderObject;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.opengl.render.graph.Transformation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.ControlledSceneNodeAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.impl.ColorChannelAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.impl.PivotPointAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.impl.RotationAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.impl.ScaleAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.impl.TranslationAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.impl.VisibilityAnimation;
import com.talrotra.lib.core.graphics.opengl.render.graph.primitives.TexturedRect;
import com.talrotra.lib.core.graphics.opengl.texture.ImageNotFoundException;
import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesLoader;
import com.talrotra.lib.utils.StringUtils;
import com.talrotra.lib.utils.XmlNodeVisitor;
import com.talrotra.lib.utils.XmlTraversal;
import com.talrotra.lib.utils.containers.ContainersUtils;
import com.talrotra.lib.utils.file.FileSource;
import com.talrotra.lib.utils.file.XmlProvider;
import com.talrotra.lib.utils.mutable.MutableRefHolder;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AnimatedSceneGraph
{
   private static final String LOG_TAG                        = AnimatedSceneGraph.class.getName();   
   private static final Logger LOG                            = Logger.getLogger(LOG_TAG);
   
   private static final String     SCENE_NODE_NAME            = "scene";

   private static final String     NODE_NODE_NAME             = "node";

   /**
    * Substring searched for in node names: the nearest node on the current path whose name
    * contains it defines the template that sprites below it belong to.
    */
   private static final String     TEMPLATE_MARKER            = "template";

   private static final String     SPRITE_NODE_NAME           = "sprite";

   private static final String     TRANSFORM_NODE_NAME        = "transform";

   private static final String     NODE_NAME_SCALE            = "scale";

   private static final String NODE_NAME_TRANSLATION      = "translation";

   private static final String NODE_NAME_TRANSFORM_PIVOT  = "transform_pivot";

   private static final String     NODE_NAME_ANGLE            = "angle";

   private static final String     TEXTURE_NODE_NAME          = "texture";

   private static final String VISIBILITY_NODE_NAME       = "visibility";

   private static final String COLOR_NODE_NAME            = "color";

   /**
    * Child elements of a transform element that the transform visitor handles; each one may carry
    * a static value and key-frame animation.
    */
   private static final String[] TRANSFORM_SUB_NODES     = new String[]
   {
      NODE_NAME_TRANSFORM_PIVOT,
      NODE_NAME_TRANSLATION,
      NODE_NAME_SCALE,
      NODE_NAME_ANGLE
   };

   /**
    * Child element names of a color element; each is mapped to a color channel through
    * ColorChannelAnimation.Channel.fromStringOrNull.
    */
   private static final String[] COLOR_SUB_NODES = new String[]
   {
      "r", 
      "g", 
      "b", 
      "a"
   };
   
   /**
    * Value of sceneWidth and sceneHeight until a scene element supplies both a parsable width and
    * a parsable height.
    */
   private static final int SIZE_UNDEFINED = -1;

   private final Resources resources;

   private final AtlasesLoader textureAtlases;

   /**
    * Top-level nodes in document order; a node element parsed while the path stack is empty
    * becomes a root.
    */
   private final ArrayList<SceneNode> loadedSceneRoots           = new ArrayList<SceneNode>();

   /**
    * Flat list of every animation created for this graph, used by restartAnimations and
    * getAllAnimations.
    */
   private final ArrayList<ControlledSceneNodeAnimation> animations = new ArrayList<ControlledSceneNodeAnimation>();

   /**
    * Template name to the sprites created anywhere below the node carrying that name;
    * substituteIfContainsTemplate retextures these.
    */
   private final HashMap<String, ArrayList<TexturedRect>> templateLeafs   = new HashMap<String, ArrayList<TexturedRect>>();

   private int sceneWidth                                        = SIZE_UNDEFINED;

   private int                                       sceneHeight = SIZE_UNDEFINED;

   /**
    * Per-node list of animations; parseXml and cloneContent create an entry, possibly empty, for
    * every node they build.
    */
   private final HashMap<SceneNode, ArrayList<ControlledSceneNodeAnimation>> animationsIndex     = new HashMap<SceneNode, ArrayList<ControlledSceneNodeAnimation>>();

   /**
    * Lazily filled result of getRootsAnimations; load resets it to null so it is recomputed for
    * the new tree.
    */
   private ArrayList<ControlledSceneNodeAnimation> cachedRootAnimations = null;

   // xml-parsing related stuff...
   private XmlPullParser parser = null;

   /**
    * Parser for x/y animated values; it exists only while load runs and is released in its finally
    * block.
    */
   private VectorAnimationParser vectorFramesExtractor;

   /**
    * Parser for single-value animations such as angle and color channels; it exists only during
    * load.
    */
   private AnimationParser scalarFramesExtractor;

   /**
    * Animation list of the node being parsed, the same list object stored for that node in
    * animationsIndex, so saveAnimation fills the index directly.
    */
   private ArrayList<ControlledSceneNodeAnimation> currentNodeAnimations = null;

   /**
    * Stack of open node elements during parsing; its size is the current nesting depth and its top
    * is currentNode.
    */
   private final ArrayList<SceneNode> nodesTreePath = new ArrayList<SceneNode>();

   private SceneNode currentNode = null;
   
   /**
    * Name of the nearest node on the path that contains the template marker, or null when no node
    * on the path has one.
    */
   private String currentTemplateName = null;
   
   /**
    * One parsed color channel held until all channels of a color element have been read, so the
    * color object is only created when at least one channel was parsed.
    */
   private static final class ParsedChannel
   {
      private final KeyFrameInterpolator animation;
      private final float value;
      private final String name;
      
      ParsedChannel(String name, float value, KeyFrameInterpolator animation)
      {
         this.animation = animation;
         this.value = value;
         this.name = name;
      }
      
      String getName()
      {
         return name;
      }
      
      float getValue()
      {
         return value;
      }

      KeyFrameInterpolator getAnimation()
      {
         return animation;
      }      
   }

   /**
    * Reusable scratch lists for makeCopy, so repeated copies can avoid allocating traversal
    * storage each time.
    */
   public static final class TreeTraversalContext 
   {
      private final ArrayList<SceneNode> traversalFront;
      private final ArrayList<SceneNode> nodesTreePath;

      public TreeTraversalContext()
      {
         this.traversalFront = null;
         this.nodesTreePath = null;
      }
      
      /**
       * Creates both scratch lists; the traversal front is sized from the caller's expected number
       * of pending nodes.
       */
      public TreeTraversalContext(int expectedTraversalFrontSize)
      {
         this.traversalFront = new ArrayList<SceneNode>(expectedTraversalFrontSize);
         this.nodesTreePath = new ArrayList<SceneNode>();
      }

      public ArrayList<SceneNode> getTraversalFront()
      {
         return traversalFront;
      }
   }

   /**
    * Public entry point: takes the Resources from the context so XML can be opened through
    * FileSource.asXmlFile.
    */
   public AnimatedSceneGraph(final Context context, final AtlasesLoader textureAtlases)
   {
      if(null == textureAtlases)
         throw new IllegalArgumentException("'textureAtlases' must be non-null reference");
      if(null == context)
         throw new IllegalArgumentException("'context' must be non-null reference");

      this.textureAtlases = textureAtlases;
      this.resources = context.getResources();
   }
   
   /**
    * Used by makeCopy, which already has a Resources object and shares it and the atlas loader
    * with the copy.
    */
   private AnimatedSceneGraph(final Resources resources, final AtlasesLoader textureAtlases)
   {
      if(null == resources)
         throw new IllegalArgumentException("'resources' must be non-null reference");
      if(null == textureAtlases)
         throw new IllegalArgumentException("'textureAtlases' must be non-null reference");

      this.textureAtlases = textureAtlases;
      this.resources = resources;
   }
   
   /**
    * Precondition of every parse method: they may only run while a node element is open and the
    * parser is set, that is, inside parseXml called from load.
    */
   private void checkXmlParsingStuff()
   {
      if(null == currentNode)
         throw new IllegalStateException("currentNode is null :(");
      if(null == parser)
         throw new IllegalStateException("parser is null :(");      
   }

   public ArrayList<SceneNode> getSceneRoots()
   {
      return loadedSceneRoots;
   }

   public int getSceneWidth()
   {
      return sceneWidth;
   }

   public int getSceneHeight()
   {
      return sceneHeight;
   }

   /**
    * Replaces the first node whose name contains the given text, searching the roots first and
    * then their descendants, and returns the node that was replaced; null arguments or no match
    * give null. The caller's list is cleared and used as the search stack.
    */
   public SceneNode replaceNodeOrNull(final String nodeNameToReplace, final SceneNode replacement, ArrayList<SceneNode> traversalFront)
   {
      if(null != nodeNameToReplace && null != traversalFront && null != replacement)
      {
         traversalFront.clear();
         // Roots are matched in order, and each root that does not match is pushed for the deeper
         // search.
         for(int i = 0, limit = loadedSceneRoots.size(); i < limit; ++i)
         {
            final SceneNode child = loadedSceneRoots.get(i);
            if(child.getName().contains(nodeNameToReplace))
            {
               loadedSceneRoots.set(i, replacement);
               return child;
            }
            else
            {
               traversalFront.add(child);
            }
         }

         // Pops from the end, so the search goes depth first starting from the last pushed node;
         // within one parent the children are still tested in order before any of them is
         // descended into.
         while(!traversalFront.isEmpty())
         {
            final SceneNode node = traversalFront.remove(traversalFront.size() - 1);
            final ArrayList<SceneNode> children = node.getChildren();

            for(int i = 0, limit = children.size(); i < limit; ++i)
            {
               final SceneNode child = children.get(i);
               if(child.getName().contains(nodeNameToReplace))
               {
                  children.set(i, replacement);
                  return child;
               }
               else
               {
                  traversalFront.add(child);
               }
            }
         }
      }

      return null;
   }

   public ArrayList<ControlledSceneNodeAnimation> getAllAnimations()
   {
      return animations;
   }

   /**
    * Returns the animations of the shallowest layer below the roots that has any, scanning layer
    * by layer starting with the roots' direct children. For example, if the children have no
    * animations and the grandchildren have two in total, those two are returned.
    */
   public ArrayList<ControlledSceneNodeAnimation> getRootsAnimations()
   {
      if(null == cachedRootAnimations)
      {
         final ArrayList<ControlledSceneNodeAnimation> result = new ArrayList<ControlledSceneNodeAnimation>();

         ArrayList<SceneNode> nthLayer = new ArrayList<SceneNode>(loadedSceneRoots);
         ArrayList<SceneNode> nextLayer = new ArrayList<SceneNode>();
         // The loop stops at the first layer that contributed any animation; the layers are two
         // lists swapped each round, so nothing is reallocated.
         while(result.isEmpty())
         {
            nextLayer.clear();
            // Layers ran out without any animation: an empty list is returned and nothing is
            // cached, so the search runs again on the next call.
            if(nthLayer.isEmpty())
               return result;
            final int rootsCount = nthLayer.size();
            for(int i = 0; i < rootsCount; i++)
            {
               final ArrayList<SceneNode> children = nthLayer.get(i).getChildren();
               for(int childIndex = 0, childrenSize = children.size(); childIndex < childrenSize; ++childIndex)
               {
                  final SceneNode child = children.get(childIndex);
                  nextLayer.add(child);
                  final ArrayList<ControlledSceneNodeAnimation> animations = animationsIndex.get(child);
                  ContainersUtils.addAll(result, animations);
               }
            }
            ArrayList<SceneNode> tmp = nthLayer;
            nthLayer = nextLayer;
            nextLayer = tmp;
         }

         // Only a non-empty result is cached; it stays until the next load.
         cachedRootAnimations = result;
         return result;
      }
      else
      {
         return cachedRootAnimations;
      }
   }
   
   public AnimatedSceneGraph load(final FileSource file)
   {
      return load(file, null);
   }
      
   /**
    * Replaces the whole content of this graph with the scene in the file and returns this graph
    * for chaining. Any failure during parsing is logged and leaves the graph without roots or
    * animations rather than throwing. The optional list is reused as the stack for applying tree
    * dependency rules.
    */
   public AnimatedSceneGraph load(final FileSource file, final ArrayList<SceneNode> reusableTraversalFrontOrNull)
   {
      // All derived state is cleared first so nodes from an earlier load cannot leak into the new
      // tree or into the cached root animations.
      loadedSceneRoots.clear();

      animations.clear();

      templateLeafs.clear();

      animationsIndex.clear();

      cachedRootAnimations = null;

      final XmlProvider xmlProvider = file.asXmlFile(resources);
      
      try
      {
         // The parser and both frame extractors are created for this load only and released in the
         // finally block.
         parser = xmlProvider.open();         
         vectorFramesExtractor = new VectorAnimationParser(); 
         scalarFramesExtractor = new AnimationParser();
         
         parseXml();
         // Dependency rules run only after the whole tree is parsed, because they are applied to
         // every AnimationTreeNode, which needs its children to be in place.
         applyAnimationTreeDependency(reusableTraversalFrontOrNull);      
      }
      catch(final Throwable e)
      {
         // Any Throwable, including NumberFormatException from an attribute, aborts the load; the
         // partial tree and animations are dropped.
         LOG.severe("error while loading animation tree from XML: " + e.getMessage());
         e.printStackTrace();         
         loadedSceneRoots.clear();
         animations.clear();
         animationsIndex.clear();
      }
      finally
      {
         xmlProvider.close();
         
         // release the parser so it is not kept alive
         parser = null;
         
         // Parse-only state is reset whether or not parsing succeeded; trimToSize also frees the
         // path stack's backing storage.
         nodesTreePath.clear();
         nodesTreePath.trimToSize();
         
         currentNode = null;
         currentTemplateName = null;
         
         vectorFramesExtractor = null;
         scalarFramesExtractor = null;
         
         currentNodeAnimations = null;
      }

      return this;
   }

   private void applyAnimationTreeDependency()
   {      
      applyAnimationTreeDependency(null);
   }
   
   /**
    * Walks every node depth first with an explicit stack and calls applyTreeDependencyRules on its
    * AnimationTreeNode; parents are handled before their children. With a null argument a new list
    * is allocated.
    */
   private void applyAnimationTreeDependency(ArrayList<SceneNode> reusableTraversalFrontOrNull)
   {
      ArrayList<SceneNode> searchingFront;
            
      if(null == reusableTraversalFrontOrNull)
         searchingFront = new ArrayList<SceneNode>();
      else
         searchingFront = reusableTraversalFrontOrNull;
            
      // A reused list may still hold entries from the caller, so it is emptied before the roots
      // are pushed.
      searchingFront.clear();
      ContainersUtils.addAll(searchingFront, loadedSceneRoots);
      while(!searchingFront.isEmpty())
      {
         final SceneNode removed = searchingFront.remove(searchingFront.size() - 1);
         animationNodeFromSceneNode(removed).applyTreeDependencyRules();
         ContainersUtils.addAll(searchingFront, removed.getChildren());
      }      
   }
      
   /**
    * Consumes pull-parser events until the closing scene tag or the end of the document, keeping
    * nodesTreePath, currentNode, currentNodeAnimations and currentTemplateName in step with
    * element nesting.
    */
   private void parseXml() throws XmlPullParserException, IOException
   {
      for(;;)
      {
         final int eventType = parser.next();
         // For events other than start and end tags the standard XmlPullParser returns a null
         // name, so only tag events can match the checks below.
         final String tagName = parser.getName();

         if(XmlPullParser.START_TAG == eventType)
         {
            if(SCENE_NODE_NAME.equals(tagName))
            {
               try
               {
                  // Both dimensions are needed; if either attribute is missing the previous values
                  // stay.
                  final String widthStringValue = parser.getAttributeValue(null, "width");
                  final String heightStringValue = parser.getAttributeValue(null, "height");

                  if(null != widthStringValue && null != heightStringValue)
                  {
                     sceneWidth = Integer.parseInt(widthStringValue);
                     sceneHeight = Integer.parseInt(heightStringValue);
                  }
               }
               catch(final NumberFormatException e)
               {
                  // If the width parsed but the height did not, the width was already assigned, so
                  // both are reset together.
                  sceneHeight = sceneWidth = SIZE_UNDEFINED;
               }
            }
            else if(NODE_NODE_NAME.equals(tagName))
            {
               final String loopedAttribute = parser.getAttributeValue(null, "looped");
               // A missing looped attribute means looped; any value other than true, ignoring
               // case, means not looped.
               final boolean looped = null == loopedAttribute || "true".equalsIgnoreCase(loopedAttribute)? true : false;
               
               final String timeOffsetAttribute = parser.getAttributeValue(null, "animate_from");
               // A malformed animate_from value throws out of parseXml and aborts the whole load.
               final long timeOffset = null == timeOffsetAttribute ? 0 : Long.parseLong(timeOffsetAttribute);
               
               final String attributeNameValue = parser.getAttributeValue(null, "name");
               // Names are lowercased, and a missing or empty name becomes an empty string, so
               // later substring checks never see null.
               final SceneNode node = new SceneNode(StringUtils.isNullOrEmpty(attributeNameValue) ? "" : attributeNameValue.toLowerCase());
               
               final AnimationTreeNode animationNode = new AnimationTreeNode(looped, timeOffset);
               node.setTag(animationNode);
                                             
               // With the path empty the node is a root; otherwise both the scene node and its
               // AnimationTreeNode tag are attached to the open parent, keeping the two trees the
               // same shape.
               if(nodesTreePath.isEmpty())
                  loadedSceneRoots.add(node);
               else
               {
                  if(null != currentNode)
                  {
                     currentNode.addChild(node);
                     animationNodeFromSceneNode(currentNode).addChild(animationNode);
                  }
                  else
                     throw new IllegalStateException("false: null == currentNode");
               }
               
               nodesTreePath.add(node);
               
               currentNode = node;
               // Recomputed on every push, so a node whose own name contains the template marker
               // starts a template for itself and its subtree.
               currentTemplateName = findCurrentTemplateName(nodesTreePath);
                              
               // A new list per node, stored in the index at once so saveAnimation can append to
               // it.
               currentNodeAnimations = new ArrayList<ControlledSceneNodeAnimation>();
               animationsIndex.put(currentNode, currentNodeAnimations);
            }
            else if(SPRITE_NODE_NAME.equals(tagName))
            {
               parseSprite();
            }
            else if(TRANSFORM_NODE_NAME.equals(tagName))
            {
               parseTransform();
            }
            else if(VISIBILITY_NODE_NAME.equals(tagName))
            {   
               parseVisibility();
            }
            else if(COLOR_NODE_NAME.equals(tagName))
            {
               parseColor();
            }
         }
         else if(XmlPullParser.END_TAG == eventType)
         {
            if(NODE_NODE_NAME.equals(tagName))
            {
               // Closing a node pops the path and restores the parent's node, template name and
               // animation list. After the last root closes, currentNode is null and looking up a
               // null key in the HashMap gives a null list.
               nodesTreePath.remove(nodesTreePath.size() - 1);
               if(nodesTreePath.size() > 0)
                  currentNode = nodesTreePath.get(nodesTreePath.size() - 1);
               else
                  currentNode = null;
               currentTemplateName = findCurrentTemplateName(nodesTreePath);
               currentNodeAnimations = animationsIndex.get(currentNode);
            }
            else if(SCENE_NODE_NAME.equals(tagName))
            {
               // Parsing stops at the closing scene tag, so content after it is ignored.
               break;
            }
         }
         else if(XmlPullParser.END_DOCUMENT == eventType)
            break;
      }
   }

   /**
    * Scans the path from the innermost node outwards and returns the first name containing the
    * template marker, or null. For the path scene_root, hero_template, arm it returns
    * hero_template.
    */
   private static String findCurrentTemplateName(final ArrayList<SceneNode> nodesTreePath)
   {
      if(null == nodesTreePath)
         throw new IllegalArgumentException("'nodesTreePath' must be non-null reference");
   
      String name;
      for(int i = nodesTreePath.size() - 1; i >= 0; i--)
      {
         name = nodesTreePath.get(i).getName();
         if(name.contains(TEMPLATE_MARKER))
            return name;
      }
   
      name = null;
      return name;
   }

   /**
    * Every node built in this class gets an AnimationTreeNode tag, so the cast holds for those
    * nodes.
    */
   private static AnimationTreeNode animationNodeFromSceneNode(final SceneNode node)
   {
      return (AnimationTreeNode)node.getTag();
   }

   /**
    * Reads the node's initial visibility and any frame children up to the closing visibility tag,
    * then builds one key-frame visibility animation from them.
    */
   private void parseVisibility() throws IOException,
                                         XmlPullParserException
   {
      checkXmlParsingStuff();

      // Boolean.parseBoolean gives false for a missing value or any text other than true, so a
      // visibility element without a value hides the node.
      currentNode.setVisible(Boolean.parseBoolean(parser.getAttributeValue(
         null, "value")));
      
      final TIntArrayList frames = new TIntArrayList();
      final TLongArrayList lengths = new TLongArrayList();
      
      for(;;)
      {
         final int eventType = parser.next();
         // Frames are the only children read; other elements inside visibility are skipped.
         if(XmlPullParser.START_TAG == eventType && "frame".equals(parser.getName()))
         {
            try
            {
               final String rawDuration = parser.getAttributeValue(null, "duration");
               final String rawValue = parser.getAttributeValue(null, "value");
               // A frame lacking duration or value is logged and skipped, and so is one with a
               // malformed duration, so the remaining frames still form the animation.
               if(null != rawDuration && null != rawValue)
               {
                  final boolean value = Boolean.parseBoolean(rawValue);                  
                  final long duration = Long.parseLong(rawDuration);
                  
                  frames.add(value ? 1 : 0);
                  lengths.add(duration);
               }
               else
               {
                  LOG.severe(String.format("found invalid boolean frame record in scene file; line #%d", parser.getLineNumber()));                  
               }
            }
            catch(final NumberFormatException e)
            {
               LOG.severe(String.format("exception (%s) while parsing boolean frame; line #%d", e.getMessage(), parser.getLineNumber()));
               // ignore
            }
         }
         else if(XmlPullParser.END_TAG == eventType && "visibility".equals(parser.getName()))
         {
            break;
         }
      }
      
      // Visibility is encoded as 1 for shown and 0 for hidden.
      if(frames.size() > 0)
      {
         // The last value is repeated, so the value array ends with one entry more than the
         // duration array. For frames true/100 and false/50 the values become 1, 0, 0 and the
         // durations 100, 50.
         frames.add(frames.get(frames.size() - 1));
         final long timeOffset = animationNodeFromSceneNode(currentNode).getTimeOffset();
         final KeyFrameAnimation keyFrames = new KeyFrameAnimation(frames.toArray(), lengths.toArray(), timeOffset);
         final VisibilityAnimation animation = new VisibilityAnimation(currentNode, keyFrames);
         saveAnimation(animation);
      }      
   }

   /**
    * Resets all four transform parts to identity, then lets each pivot, translation, scale and
    * angle child set a static value, an animation, or both.
    */
   private void parseTransform() throws IOException,
                                        XmlPullParserException
   {
      checkXmlParsingStuff();

      final Transformation transformation = currentNode.getTransformation();
      final long timeOffset = animationNodeFromSceneNode(currentNode).getTimeOffset();
      
      // Forcing identity first means a part whose child is absent or fails to parse stays at
      // identity.
      transformation.forceSetIdentityPivot(true);
      transformation.forceSetIdentityRotation(true);
      transformation.forceSetIdentityScale(true);
      transformation.forceSetIdentityTranslation(true);

      // XmlTraversal is given the accepted child names and the enclosing transform tag, and calls
      // the visitor for the child elements it matches.
      XmlTraversal.visitNodesOnSameLevel(TRANSFORM_SUB_NODES, TRANSFORM_NODE_NAME, parser, new XmlNodeVisitor()
      {
         @Override
         public void visit(final XmlPullParser nodeHolder)
                                                          throws IOException,
                                                          XmlPullParserException
         {
            try
            {
               if(NODE_NAME_TRANSFORM_PIVOT.equals(nodeHolder.getName()))
               {
                  // isId is parsed with Boolean.parseBoolean, so a missing attribute counts as not
                  // identity and x and y are then required.
                  final boolean isIdentity = Boolean.parseBoolean(nodeHolder.getAttributeValue(null, "isId"));
                  if(!isIdentity)
                  {
                     final String x = nodeHolder.getAttributeValue(null, "x");
                     final String y = nodeHolder.getAttributeValue(null, "y");
 
                     transformation.setPivotX(Float.parseFloat(x));
                     transformation.setPivotY(Float.parseFloat(y));
                  }
                  // Frames are read from the shared parser, which continues from the current child
                  // element.
                  vectorFramesExtractor.invoke(parser, NODE_NAME_TRANSFORM_PIVOT, timeOffset);

                  final KeyFrameInterpolator xAnimation = vectorFramesExtractor.getXAnimationOrNull();
                  final KeyFrameInterpolator yAnimation = vectorFramesExtractor.getYAnimationOrNull();

                  // An animation on either axis marks the pivot as non-identity even when the
                  // static part was declared identity; without one, the isId flag decides.
                  if(null != xAnimation || null != yAnimation)
                  {
                     saveAnimation(new PivotPointAnimation(currentNode, xAnimation, yAnimation));
                     transformation.forceSetIdentityPivot(false);                       
                  }
                  else
                  {
                     transformation.forceSetIdentityPivot(isIdentity);
                  }                  
               }
               else if(NODE_NAME_TRANSLATION.equals(nodeHolder.getName()))
               {
                  final boolean isIdentity = Boolean.parseBoolean(nodeHolder.getAttributeValue(null, "isId"));
                  if(!isIdentity)
                  {
                     final String x = nodeHolder.getAttributeValue(null, "x");
                     final String y = nodeHolder.getAttributeValue(null, "y");

                     transformation.setTranslationX(Float.parseFloat(x));
                     transformation.setTranslationY(Float.parseFloat(y));
                  }
                  vectorFramesExtractor.invoke(parser, NODE_NAME_TRANSLATION, timeOffset);
                  
                  final KeyFrameInterpolator xAnimation = vectorFramesExtractor.getXAnimationOrNull();
                  final KeyFrameInterpolator yAnimation = vectorFramesExtractor.getYAnimationOrNull();
                  
                  if(null != xAnimation || null != yAnimation)
                  {
                     // Any animation returned by the extractor for either axis is passed to the
                     // animation; one of the two may be null.
                     final TranslationAnimation animation = new TranslationAnimation(
                        currentNode, 
                        vectorFramesExtractor.getXAnimationOrNull(), 
                        vectorFramesExtractor.getYAnimationOrNull());
                  
                     saveAnimation(animation);
                     transformation.forceSetIdentityTranslation(false);
                  }
                  else
                  {
                     transformation.forceSetIdentityTranslation(isIdentity);
                  }
               }
               else if(NODE_NAME_SCALE.equals(nodeHolder.getName()))
               {
                  final boolean isIdentity = Boolean.parseBoolean(nodeHolder.getAttributeValue(null, "isId"));
                  if(!isIdentity)
                  {
                     final String x = nodeHolder.getAttributeValue(null, "x");
                     final String y = nodeHolder.getAttributeValue(null, "y");

                     transformation.setScaleX(Float.parseFloat(x));
                     transformation.setScaleY(Float.parseFloat(y));
                  }
                  vectorFramesExtractor.invoke(parser, NODE_NAME_SCALE, timeOffset);
                  
                  final KeyFrameInterpolator xAnimation = vectorFramesExtractor.getXAnimationOrNull();
                  final KeyFrameInterpolator yAnimation = vectorFramesExtractor.getYAnimationOrNull();
                  
                  if(null != xAnimation || null != yAnimation)
                  {
                     final ScaleAnimation animation = new ScaleAnimation(
                        currentNode, 
                        vectorFramesExtractor.getXAnimationOrNull(), 
                        vectorFramesExtractor.getYAnimationOrNull());
                  
                     saveAnimation(animation);
                     transformation.forceSetIdentityScale(false);
                  }
                  else
                  {
                     transformation.forceSetIdentityScale(isIdentity);                     
                  }
               }
               else if(NODE_NAME_ANGLE.equals(nodeHolder.getName()))
               {
                  // Rotation has a single value attribute instead of x and y.
                  final boolean isIdentity = Boolean.parseBoolean(nodeHolder.getAttributeValue(null, "isId"));
                  if(!isIdentity)
                  {
                     final String value = nodeHolder.getAttributeValue(null, "value");                     
                     transformation.setRotation(Float.parseFloat(value));                     
                  }                  
                  // Holds the interpolator found inside the angle element; if several animation
                  // children appear, the last one read wins.
                  final MutableRefHolder<KeyFrameInterpolator> interpolator = new MutableRefHolder<KeyFrameInterpolator>();
                  XmlTraversal.visitNodesOnSameLevel("animation", NODE_NAME_ANGLE, parser, new XmlNodeVisitor()
                  {
                     @Override
                     public void visit(final XmlPullParser nodeHolder)
                                                                      throws IOException,
                                                                      XmlPullParserException
                     {
                        interpolator.setReference(scalarFramesExtractor.loadFramesOrNull(nodeHolder, nodeHolder.getName(), timeOffset));
                     }
                  });
                  
                  // With no animation, the rotation identity flag follows isId, as for the other
                  // parts.
                  if(null != interpolator.getReference())
                  {
                     saveAnimation(new RotationAnimation(currentNode, interpolator.getReference()));
                     transformation.forceSetIdentityRotation(false);
                  }
                  else
                  {
                     transformation.forceSetIdentityRotation(isIdentity);                     
                  }
               }
            }
            catch(final Throwable e)
            {
               // A failure in one child, such as a missing x giving a NullPointerException from
               // Float.parseFloat, is logged and skips only that child. That part keeps the
               // identity flag set at the start, although a static value set before the failure
               // stays on the transformation.
               LOG.severe(String.format("failed to parse transformation value (line #%d): %s", nodeHolder.getLineNumber(), e.getMessage()));
            }
         }
      });
   }
      
   /**
    * Reads the r, g, b and a children of a color element and gives the node a new multiply color
    * with their initial values, plus a channel animation for each channel that has frames.
    */
   private void parseColor() throws IOException, XmlPullParserException
   {
      checkXmlParsingStuff();

      final long timeOffset = animationNodeFromSceneNode(currentNode).getTimeOffset();
      final ArrayList<ParsedChannel> channels = new ArrayList<ParsedChannel>(COLOR_SUB_NODES.length);
      
      XmlTraversal.visitNodesOnSameLevel(COLOR_SUB_NODES, COLOR_NODE_NAME, parser, new XmlNodeVisitor()
      {
         @Override
         public void visit(final XmlPullParser nodeHolder)
                                                          throws IOException,
                                                          XmlPullParserException
         {
            try
            {
               final boolean isIdentity = Boolean.parseBoolean(nodeHolder.getAttributeValue(null, "isId"));
               // An identity channel starts at 1, otherwise the value attribute is required.
               final float initialChannelValue = isIdentity ? 1f : Float.parseFloat(nodeHolder.getAttributeValue(null, "value"));               
               final KeyFrameInterpolator animation = scalarFramesExtractor.loadFramesOrNull(nodeHolder, nodeHolder.getName(), timeOffset);
               channels.add(new ParsedChannel(nodeHolder.getName(), initialChannelValue, animation));
            }
            catch(final NumberFormatException | NullPointerException e)
            {
               // Only a malformed or missing number is caught, which drops this channel while the other
               // channels are still applied.
               LOG.severe(String.format("exception (%s) while parsing color channel value; line #%d", e.getMessage(), nodeHolder.getLineNumber()));
               // ignore
            }
         }
      });
      
      // With no parsed channel the node's color is left untouched; otherwise a new color replaces
      // any earlier one on the node.
      if(!channels.isEmpty())
      {
         final MinimalistColor color = new MinimalistColor();
         currentNode.setColorMultiply(color);
         for(int i = 0; i < channels.size(); i++)
         {
            final ParsedChannel parsedChannel = channels.get(i);
            // Channel names come from the element names, so an accepted element that
            // fromStringOrNull does not recognise is logged and dropped.
            final ColorChannelAnimation.Channel channel = ColorChannelAnimation.Channel.fromStringOrNull(parsedChannel.getName());
            if(null != channel)
            {
               channel.setValue(color, parsedChannel.getValue());
               final KeyFrameInterpolator animation = parsedChannel.getAnimation();
               if(null != animation)
               {
                  // The animation targets the color object rather than the node, but saveAnimation
                  // still files it under the current node.
                  final ColorChannelAnimation animationToSave = new ColorChannelAnimation(color, animation, channel);
                  saveAnimation(animationToSave);                  
               }
            }
            else
            {
               LOG.severe("unknown color channel: " + parsedChannel.getName() + " around line #" + parser.getLineNumber());
            }
         }
      }
   }

   /**
    * Files an animation in three places: the graph-wide list, the current node's index entry and
    * the node's AnimationTreeNode. This requires a node to be open, since currentNodeAnimations is
    * null otherwise; a null animation is ignored.
    */
   private void saveAnimation(final ControlledSceneNodeAnimation animatable)
   {
      if(null != animatable)
      {
         animations.add(animatable);
         currentNodeAnimations.add(animatable);
         animationNodeFromSceneNode(currentNode).addAnimation(animatable);            
      }
   }

   /**
    * Creates one textured rectangle for a sprite element from the patch named by its texture
    * child, sized to that patch, and records it under the active template if there is one.
    */
   private void parseSprite() throws IOException,
                                    XmlPullParserException
   {
      checkXmlParsingStuff();

      final MutableRefHolder<String> texturePatchName = new MutableRefHolder<String>();
      // If several texture children appear, the last patch_name read wins.
      XmlTraversal.visitNodesOnSameLevel(TEXTURE_NODE_NAME, SPRITE_NODE_NAME, parser, new XmlNodeVisitor()
      {
         @Override
         public void visit(final XmlPullParser nodeHolder)
                                                          throws IOException,
                                                          XmlPullParserException
         {
            texturePatchName.setReference(nodeHolder.getAttributeValue(null, "patch_name"));
         }
      });

      try
      {
         // An unknown patch raises ImageNotFoundException, which is logged and means the node gets
         // no sprite for this element.
         final int patchUid = textureAtlases.getPatchUid(texturePatchName.getReference());
         final Patch image = textureAtlases.getPatch(patchUid);
         final TexturedRect sprite = new TexturedRect(patchUid, image.getWidth(), image.getHeight());
         currentNode.addContent(sprite);
         
         // Only sprites below a template node are grouped; sprites elsewhere can't be substituted
         // later.
         if(null != currentTemplateName)
         {
            ArrayList<TexturedRect> chunk = templateLeafs.get(currentTemplateName);
            if(null == chunk)
            {
               chunk = new ArrayList<TexturedRect>();
               templateLeafs.put(currentTemplateName, chunk);
            }
            chunk.add(sprite);
         }         
      }
      catch(final ImageNotFoundException e)
      {
         LOG.severe(String.format("image %s has not been found for sprite line# %d", texturePatchName.getReference(), parser.getLineNumber()));
      }
   }

   /**
    * Restarts every animation, drops their cycle-end listeners, and then re-applies the tree
    * dependency rules with a fresh stack.
    */
   public void restartAnimations()
   {
      for(int i = 0, limit = animations.size(); i < limit; i++)
      {
         final ControlledSceneNodeAnimation controlledSceneNodeAnimation = animations.get(i);

         controlledSceneNodeAnimation.restart();
         // Listeners are removed after restart, so any listener still attached is removed too, and
         // callers must add listeners again after this call.
         controlledSceneNodeAnimation.removeOnCycleEndListeners();
      }
      applyAnimationTreeDependency();
   }

   /**
    * Points every sprite grouped under a template whose name contains templateName at another
    * patch. For example, hero matches both hero_template and superhero_template. Null arguments
    * throw.
    */
   public void substituteIfContainsTemplate(final String templateName, final String patchName)
   {
      if(null == templateName)
         throw new IllegalArgumentException("'templateName' must be non-null reference");
      if(null == patchName)
         throw new IllegalArgumentException("'patchName' must be non-null reference");
      
      try
      {
         // The patch is resolved once before the loop; if it is unknown, the error is logged and
         // no sprite changes.
         final int imageId = textureAtlases.getPatchUid(patchName);
         for(final Map.Entry<String, ArrayList<TexturedRect>> nameAndLeaf : templateLeafs.entrySet())
         {
            if(nameAndLeaf.getKey().contains(templateName))
            {
               final ArrayList<TexturedRect> sprites = nameAndLeaf.getValue();
               for(int i = 0, texturedRectsSize = sprites.size(); i < texturedRectsSize; ++i)
               {
                  sprites.get(i).setTextureId(imageId);
               }         
            }
         }
      }
      catch(final ImageNotFoundException e)
      {
         LOG.severe(String.format("image %s has not been found while substituting template %s", patchName, templateName));
      }
   }
   
   /**
    * Builds a new graph with the same resources and atlases and a rebuilt node tree, animations
    * and template groups, then applies the tree dependency rules to the copy. The context's lists
    * are used as scratch space.
    */
   public AnimatedSceneGraph makeCopy(final TreeTraversalContext dfsContext)
   {
      // A context from the no-argument constructor gets fresh lists for this copy.
      if(null == dfsContext)
         throw new IllegalArgumentException("'dfsContext' must be non-null reference");
      
      final AnimatedSceneGraph copy;            
      try
      {
         copy = new AnimatedSceneGraph(resources, textureAtlases);
         cloneContent(copy, dfsContext);         
         // A null traversal front in the context makes applyAnimationTreeDependency allocate its
         // own list.
         copy.applyAnimationTreeDependency(dfsContext.traversalFront);
      }
      finally
      {
         // The path stack is emptied even when copying throws, so the context can be reused.
         if(null != dfsContext.nodesTreePath)
            dfsContext.nodesTreePath.clear();
      }
      
      return copy;
   }
      
   /**
    * Iterative depth-first copy of the node tree. A node stays on the stack while its children are
    * copied and is popped on its second visit, which restores the parent as the attach point. The
    * prototype nodes' traversal colors carry this state and are set back to white on the way out.
    */
   private void cloneContent(final AnimatedSceneGraph copy, final TreeTraversalContext dfsContext)
   {
      final ArrayList<SceneNode> traversalFront;
      
      if(null == dfsContext.traversalFront)
         traversalFront = new ArrayList<SceneNode>();
      else
      {
         traversalFront = dfsContext.traversalFront;
         traversalFront.clear();
      }
      
      // The roots are added to the stack while holding the lock on the roots list.
      synchronized(loadedSceneRoots)
      {
         ContainersUtils.addAll(traversalFront, loadedSceneRoots);         
      }
      
      SceneNode currentNode = null;
      final ArrayList<SceneNode> nodesTreePath =
         null == dfsContext.nodesTreePath ? new ArrayList<SceneNode>() : dfsContext.nodesTreePath;
      
      while(!traversalFront.isEmpty())
      {
         // The node is only inspected here, not removed; removal happens on its second visit.
         final SceneNode prototypeNode = traversalFront.get(traversalFront.size() - 1);
         final AnimationTreeNode prototypeAnimationNode = animationNodeFromSceneNode(prototypeNode);
         final byte prototypeNodeColor = prototypeNode.getTraversalColor();
         
         // traversal color 0: not visited yet, 1: children are being visited
         if(SceneNode.COLOR_WHITE == prototypeNodeColor)
         {
            // The copy takes the prototype's name, looped flag, time offset, visibility and
            // transformation values, but none of its nodes or animations.
            final SceneNode copyNode = new SceneNode(prototypeNode.getName());
            final AnimationTreeNode copyAnimationNode = new AnimationTreeNode(prototypeAnimationNode.isLooped(), prototypeAnimationNode.getTimeOffset());
            copyNode.setVisible(prototypeNode.isVisible());
            copyNode.setTag(copyAnimationNode);
                        
            copyNode.getTransformation().copyFrom(prototypeNode.getTransformation());
            
            // the copy gets its own color object, so that its color animations
            // don't overwrite the prototype's color
            final MinimalistColor prototypeColor = prototypeNode.getColorMultiply();
            if(null != prototypeColor)
            {
               final MinimalistColor copyColor = new MinimalistColor(prototypeColor);
               copyNode.setColorMultiply(copyColor);
            }            
            
            // An empty path means the prototype is a root, so its copy becomes a root of the new
            // graph; otherwise both copies are attached to the copy of the parent.
            if(nodesTreePath.isEmpty())
               copy.loadedSceneRoots.add(copyNode);
            else
            {
               if(null != currentNode)
               {
                  currentNode.addChild(copyNode);
                  animationNodeFromSceneNode(currentNode).addChild(copyAnimationNode);
               }
               else
                  throw new IllegalStateException("copy creation algorithm error");
            }
            nodesTreePath.add(copyNode);
            
            currentNode = copyNode;
            // Runs after the copy is pushed on the path, so the template lookup sees the copy's
            // own name.
            cloneRenderObjects(copy, copyNode, prototypeNode, nodesTreePath);
            
            final ArrayList<ControlledSceneNodeAnimation> copyAnimations = new ArrayList<ControlledSceneNodeAnimation>();
            copy.animationsIndex.put(currentNode, copyAnimations);
            
            final ArrayList<ControlledSceneNodeAnimation> prototypeAnimations;			
            synchronized(animationsIndex)
            {
               prototypeAnimations = animationsIndex.get(prototypeNode);				
            }
			
            // The prototype index holds a list for every node built by parseXml or cloneContent,
            // so this list exists for those nodes.
            for(int i = 0, prototypeAnimationsSize = prototypeAnimations.size(); i < prototypeAnimationsSize; i++)
            {
               final ControlledSceneNodeAnimation copyAnimation = prototypeAnimations.get(i).makeCopy(copyNode);
               copyAnimations.add(copyAnimation);
               
               copyAnimationNode.addAnimation(copyAnimation);                 
               copy.animations.add(copyAnimation);
            }
            
            // Gray makes the next visit to this node close it instead of copying it again.
            prototypeNode.setTraversalColor(SceneNode.COLOR_GRAY);         
            // Children are pushed in reverse, so the first child is on top and the copy keeps the
            // original child order.
            ContainersUtils.addAllReverse(traversalFront, prototypeNode.getChildren());
         }
         else if(SceneNode.COLOR_GRAY == prototypeNodeColor)
         {
            // Second visit: the copy is finished, so the path and the attach point return to its
            // parent.
            nodesTreePath.remove(nodesTreePath.size() - 1);
            
            if(nodesTreePath.size() > 0)
               currentNode = nodesTreePath.get(nodesTreePath.size() - 1);
            else
               currentNode = null;
            
            // Setting the color back to white lets the prototype be copied again later.
            prototypeNode.setTraversalColor(SceneNode.COLOR_WHITE);
            traversalFront.remove(traversalFront.size() - 1);
         }
      }
   }
   
   /**
    * Copies each render object of the prototype node onto the copy node. If the path has a
    * template name, any copied TexturedRect is added to that template's group in the copy, so
    * substitution on the copy affects only the copy's sprites.
    */
   private static void cloneRenderObjects(final AnimatedSceneGraph copyContainer, 
                                          final SceneNode copyNode, 
                                          final SceneNode prototypeNode, 
                                          final ArrayList<SceneNode> nodesTreePath)
   {
      final String currentTemplateName = findCurrentTemplateName(nodesTreePath);                          
      // A null template name finds no entry in the HashMap, so leafs stays null and no copy is
      // grouped.
      ArrayList<TexturedRect> leafs = copyContainer.templateLeafs.get(currentTemplateName);
                        
      if(null != currentTemplateName && null == leafs)
      {
         leafs = new ArrayList<TexturedRect>();
         copyContainer.templateLeafs.put(currentTemplateName, leafs);
      }
                     
      final ArrayList<RenderObject> prototypeRenderObjects = prototypeNode.getRenderObjects();
      for(int i = 0, prototypeRenderObjectsSize = prototypeRenderObjects.size(); i < prototypeRenderObjectsSize; i++)
      {
         final RenderObject copyRenderObject = prototypeRenderObjects.get(i).makeCopy();
         
         copyNode.addContent(copyRenderObject);
         
         // Only textured rectangles can be substituted, so other render objects are copied but not
         // grouped.
         if(null != leafs && copyRenderObject instanceof TexturedRect)
         {
            leafs.add((TexturedRect)copyRenderObject);
         }
      }
   }
}

/*
 * Models one layer in a tree of animation layers: a node holds its own animations, its child
 * layers and a looped flag. applyTreeDependencyRules only acts on non-looped nodes: one with no
 * animations clears the looped flag on its direct children, and one with animations waits for its
 * animations' cycle to end, then asks its own and every descendant's animations to stop at their
 * end. The descendant walk is iterative and reuses one scratch list as a stack.
 */
package com.talrotra.lib.core.graphics.resources.animation;

import com.talrotra.lib.core.graphics.opengl.render.graph.animations.AnimationsObserver;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.ControlledSceneNodeAnimation;
import com.talrotra.lib.utils.delegate.Code0;

import java.util.ArrayList;

final class AnimationTreeNode
{
	private final ArrayList<ControlledSceneNodeAnimation> animatables = new ArrayList<ControlledSceneNodeAnimation>();
	private final ArrayList<AnimationTreeNode> dependents  	  = new ArrayList<AnimationTreeNode>();
	/**
	 * Scratch stack for the descendant walk; it is empty between walks.
	 */
	private final ArrayList<AnimationTreeNode> treeSearchingFront = new ArrayList<AnimationTreeNode>();
	private       boolean 	      			   thisLayerLooped;
	private final long 		    			   timeOffset;
	
	AnimationTreeNode( final boolean looped, final long timeOffset )
	{
		this.thisLayerLooped = looped;
		this.timeOffset = timeOffset;
	}
	
	void clear()
	{
		this.animatables.clear();
		this.dependents.clear();
	}
	
	boolean isLooped()
	{
		return this.thisLayerLooped;
	}
	
	long getTimeOffset()
	{
		return this.timeOffset;
	}
	
	/**
	 * Only direct children's flags change here, so the rules must run on a parent before its
	 * children for a non-looped flag to reach grandchildren.
	 */
	void applyTreeDependencyRules()
	{
		if ( ! this.thisLayerLooped )
		{
			if ( this.animatables.isEmpty() )
				propagateAcyclicity();
			else
				stopChildrenOnMyLoopEnd(); 
		}
	}
	
	private void propagateAcyclicity()
	{
		final int dependentsSize = this.dependents.size();
		
		for ( int i = 0; i < dependentsSize; ++i )
			this.dependents.get( i ).thisLayerLooped = false;
	}
	
	private void stopChildrenOnMyLoopEnd()
	{
		final AnimationsObserver observer = new AnimationsObserver( this.animatables );
		
		// Stopping is deferred until the observer reports the end of the current cycle of this
		// node's animations.
		observer.waitCycleEnd( new Code0()
		{
			@Override
			public void invoke()
			{
				stopDependentAnimations();
			};
		});
	};
	
	private void stopDependentAnimations()
	{
		stopAnimations(); // stop me
		
		// populate tree searching front with my direct children
		int i = 0; final int dependentsSize = this.dependents.size();
		for ( ; i < dependentsSize; ++i )
			this.treeSearchingFront.add( this.dependents.get( i ) );
		
		while ( ! this.treeSearchingFront.isEmpty() )
		{
			// Taking from the end makes the walk depth-first; each popped node pushes its own
			// children, so the loop ends once every descendant has been stopped.
			final AnimationTreeNode removed = this.treeSearchingFront.remove( this.treeSearchingFront.size() - 1 );
			
			removed.stopAnimations();
			// stopping animations on current head and using it as next
			// contribution to tree searching front
			
			final ArrayList<AnimationTreeNode> children = removed.dependents; i = 0;
			
			final int childrenCount = children.size();
			for ( ; i < childrenCount; ++i )
				treeSearchingFront.add( children.get( i ) );
		}
		this.treeSearchingFront.clear();
		// Releases the capacity grown during a large walk.
		this.treeSearchingFront.trimToSize();

	};
	
	private void stopAnimations()
	{
		final int animatablesSize = this.animatables.size();
		
		for ( int i = 0; i < animatablesSize ; ++i )
			this.animatables.get( i ).stopAtTheEnd();
	}
	
	/**
	 * Null children are ignored rather than stored.
	 */
	void addChild( AnimationTreeNode animationNode )
	{
		if ( animationNode != null )
			this.dependents.add( animationNode );
	}
	
	void addAnimation( ControlledSceneNodeAnimation animatable )
	{
		if ( animatable != null )
			this.animatables.add( animatable );
	}
}

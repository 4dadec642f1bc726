/*
 * Turns a static model's edge list into one ordered rail path and answers queries along it by
 * distance. computeChain walks the edges from one endpoint to the other, storing the visited
 * vertex indices and the running model-space length at each, and reruns when the model changes.
 * Length getters multiply by zScale, which is why setScale keeps the scale uniform. Barricades are
 * chain indices that getNearestBarricadePosition treats as stopping points, and getTrackPosition
 * maps a world-space length back to a point by binary search and interpolation. As a Linkable it
 * accepts incoming links only from RailCart objects and holds none of its own.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Linkable;

import util.Calc;
import util.V3D;

public class Railroad extends FreeRotateableStaticModel implements Linkable
		{
		/**
		 * Model vertex indices in walk order from the start endpoint to the other; empty when the
		 * edges are not an open chain.
		 */
		int[] vertexChain;
		/**
		 * Parallel to vertexChain: model-space distance from the start to each chain vertex, so
		 * the first entry is 0 and the last is the full unscaled length.
		 */
		float[] cumulativeLengths;
		/**
		 * Positions in vertexChain, not model vertex indices, where a barricade stands; duplicates
		 * are kept.
		 */
		ArrayList<Integer> barricadeVerts;
		
		public Railroad(V3D pos,
			@PN("Obj Model") @SP.OBJ @SP.NonNull String objName,
			@PN("Scale") float scale)
			{
			super(pos,objName,objName,scale,true);
			
			computeChain();
			}
		
		@Override
		public void setScale(float xScale, float yScale, float zScale)
			{
			// Collapses any non-uniform scale to the mean because lengths reach world space
			// through zScale alone; e.g. (1,2,3) becomes (2,2,2).
			float scale = (xScale+yScale+zScale)/3.0f;
			super.setScale(scale,scale,scale);
			}
		
		@Override
		public void setModel(int slot, String newModelName, String mtllibOverride)
			{
			Model oldModel = model[0];
			super.setModel(slot,newModelName,mtllibOverride);
			
			// Rebuilds the chain only when slot 0 now holds a different model; the rebuild also
			// clears barricades.
			if (Model.id(oldModel) != Model.id(model[0]))
				computeChain();
			}
		
		private void computeChain()
			{
			try
				{
				// Maps each vertex to the edges touching it, stored as even offsets into the edges
				// array.
				HashMap<Integer,ArrayList<Integer> > vertexToEdge =
					new HashMap<Integer, ArrayList<Integer>>();
				
				// Vertices seen in exactly one edge so far; after the scan these are the chain's
				// endpoints.
				HashSet<Integer> singleVerts = new HashSet<Integer>();
				
				int[] edges = model[0].getEdges();
				float[] verts = model[0].getVertices();
				
				for (int pairIndex = 0; pairIndex < edges.length; pairIndex+=2)
					{
					for (int i = 0; i < 2; i++)
						{
						int v = edges[pairIndex+i];
						ArrayList<Integer> indices = vertexToEdge.get(v);
						if (indices == null)
							{
							indices = new ArrayList<Integer>();
							vertexToEdge.put(v,indices);
							singleVerts.add(v);
							}
						else if (indices.size() == 1)
							singleVerts.remove(v);
						
						// A third edge on one vertex is a branch that a single path cannot follow.
						// An edge listing the same vertex twice adds that offset twice, which the
						// walk rejects later.
						if (indices.size() >= 2)
							throw new IllegalArgumentException
								("At edge: "+pairIndex+": Vertex "+v+
									" is already shared by two edges: "+indices.get(0)+
									", "+ indices.get(1));
						
						indices.add(pairIndex);
						}	
					}
				// Exactly two endpoints are required; a closed loop gives zero and two separate
				// chains give four.
				if (singleVerts.size() != 2)
					throw new IllegalArgumentException
						("Number of edge endpoints is: "+singleVerts.size()+
							"("+Arrays.toString(singleVerts.toArray())+"), should be: 2");
				
				int startVertex;
					{
					Iterator<Integer> itr = singleVerts.iterator();
					int sv0 = itr.next();
					int sv1 = itr.next();
					
					// The endpoint with the smaller model-space x becomes the start, so direction
					// does not depend on HashSet order; on equal x the second one is taken.
					if (verts[sv0*3] < verts[sv1*3])
						startVertex = sv0;
					else
						startVertex = sv1;
					}
				
				ArrayList<Integer> vertexList    = new ArrayList<Integer>();
				ArrayList<Float  > lengthList = new ArrayList<Float>();
				
				vertexList.add(startVertex);
				
				int currentVertex = startVertex;
				// An endpoint has just one edge, so index 0 is the only choice.
				int currentEdge = vertexToEdge.get(currentVertex).get(0);
				float trackLength = 0;
				lengthList.add(trackLength);
				
				while (true)
					{
					int v1 = edges[currentEdge];
					int v2 = edges[currentEdge+1];
					if (v1 == v2)
						throw new IllegalArgumentException(
							"Edge: "+currentEdge+" contains the same vertex twice: "+v1);
						
					int nextVertex = currentVertex == v1? v2 : v1;
					
					trackLength += Calc.dist(
						verts[3*currentVertex  ],verts[3*currentVertex+1],verts[3*currentVertex+2],
						verts[3*nextVertex     ],verts[3*nextVertex+1]   ,verts[3*nextVertex+2]   );
					
					vertexList.add(nextVertex);
					lengthList.add(trackLength);
						
					currentVertex = nextVertex;
					
					ArrayList<Integer> nextEdges = vertexToEdge.get(currentVertex);
					
					// Arriving at the other endpoint, which has a single edge, ends the walk.
					if (nextEdges.size() == 1)
						break;
					
					assert(nextEdges.size() == 2);
					
					int e1 = nextEdges.get(0);
					int e2 = nextEdges.get(1);
						
					if (e1 == e2)
						throw new IllegalArgumentException(
							"Edge: "+e1+" contains the same vertex twice: "+currentVertex);
					
					// Leaves the vertex through the edge it did not arrive on.
					if (currentEdge == e1)
						currentEdge = e2;
					else
						currentEdge = e1;
					}
				
				vertexChain = new int[vertexList.size()];
				cumulativeLengths = new float[vertexList.size()];
				for (int i = 0; i < vertexChain.length; i++)
					{
					vertexChain[i] = vertexList.get(i);
					cumulativeLengths[i] = lengthList.get(i);
					}
				}
				catch (IllegalArgumentException e)
					{
					// Any structural failure leaves both arrays empty rather than half-built.
					System.err.println("Warning: "+modelName[0]+" is not a suitable rail because its edges do not form an open chain");
					e.printStackTrace();
					
					vertexChain = new int[0];
					cumulativeLengths = new float[0];
					}
			
			// Old barricade indices refer to the previous chain, so every rebuild drops them.
			resetBarricades();
			}
		
		public void resetBarricades()
			{
			if (barricadeVerts == null)
				barricadeVerts = new ArrayList<Integer>();
			else
				barricadeVerts.clear();
			}
		
		public void addBarricade(int vertexIndex)
			{
			// Indices outside the current chain are logged and ignored.
			if (vertexIndex < 0 || vertexIndex >= cumulativeLengths.length)
				{
				System.err.println("Barricade out of bounds: "+vertexIndex+"/"+cumulativeLengths.length);
				return;
				}
			
			barricadeVerts.add(vertexIndex);
			}
		
		@Override
		public void step()
			{
			super.step();
			}
		
		public float getNearestBarricadePosition(float fromPosition, boolean backwards)
			{
			// Starts from the track end in the travel direction and keeps the barricade with the
			// smallest non-negative distance ahead, so one exactly at fromPosition wins. E.g.
			// zScale 1, barricades at 30 and 70, fromPosition 50: forward returns 70 because 30
			// lies behind, backwards returns 30 instead of 0.
			fromPosition = Calc.limit(fromPosition, 0, getTrackLength());
			
			int closestInd; byte dir;
			if (backwards)
				{
				closestInd = 0;
				dir = -1;
				}
			else
				{
				closestInd = cumulativeLengths.length-1;
				dir = +1;
				}
			
			// end of track is a distance of 0 -- backwards (towards 0) is negative, forward is positive (toward length)
			float closestDiff = (zScale*cumulativeLengths[closestInd] - fromPosition)*dir;
			assert(closestDiff >= 0);
			
			for (int i = 0; i < barricadeVerts.size(); i++)
				{
				int currentInd = barricadeVerts.get(i);
				float currentDiff = (zScale*cumulativeLengths[currentInd] - fromPosition)*dir;
				
				if (currentDiff < closestDiff && currentDiff >= 0)
					{
					closestDiff = currentDiff;
					closestInd = currentInd;
					}
				}
			
			return zScale*cumulativeLengths[closestInd];
			}

		public float getTrackLength()
			{
			return zScale*cumulativeLengths[cumulativeLengths.length-1];
			}
		
		public int getNumRailVertices()
			{
			return cumulativeLengths.length;
			}
		
		public float getCumulativeTrackLength(int vertexIndex)
			{
			return zScale*cumulativeLengths[vertexIndex];
			}
		
		/** Input length is in world space. Assumes uniform scale. */
		public V3D getTrackPosition(float cumulativeTrackLength)
			{
			// Converts to model space and clamps, so lengths past either end give that endpoint.
			cumulativeTrackLength = Calc.limit(cumulativeTrackLength/zScale, 0, cumulativeLengths[cumulativeLengths.length-1]);
			
			int base = getBaseChainIndex(cumulativeTrackLength);
			V3D basePos = new V3D(model[0].getVertices(), vertexChain[base]*3);
			
			// The last chain vertex has no following segment, so its position is used as is.
			if (base == cumulativeLengths.length-1)
				{
				basePos.multiply(zScale);
				return pos.clone()
					.add(getXVector(), basePos.p[0])
					.add(getYVector(), basePos.p[1])
					.add(getZVector(), basePos.p[2]);
				}
			
			V3D end = new V3D(model[0].getVertices(), vertexChain[base+1]*3);
			
			// With cumulative lengths [0,2,5,9] and a model-space length of 7, base is 2, mod is 2
			// and dist is 4, a fraction of 0.5 along the segment from chain vertex 2 to 3.
			float mod = cumulativeTrackLength - cumulativeLengths[base];
			float dist = cumulativeLengths[base+1] - cumulativeLengths[base];
			basePos.makeAverage(end, mod/dist).multiply(zScale);
			
			// The scaled offset is placed along the object's own axes relative to pos.
			return pos.clone()
				.add(getXVector(), basePos.p[0])
				.add(getYVector(), basePos.p[1])
				.add(getZVector(), basePos.p[2]);
			}
		
		/**
		 * Binary search for the last chain index whose cumulative length is at most the argument.
		 * For [0,2,5,9] and 6: probe 2 (5) sets minimum 2, probe 3 (9) sets maximum 3, probe 2
		 * again, and (2+3)/2 returns 2. A value equal to the full length ends with minimum 3 and
		 * returns the last index.
		 */
		private int getBaseChainIndex(float cumulativeTrackLength)
			{
			//TODO: cache the most recent vertices
			// (and assume smooth access a lot of the time)?
			
			int size = cumulativeLengths.length;
			
			int minimum = 0;
			int maximum = size;
			
			// 1 + floor(log2(size)) halvings narrow the range to one index; an empty chain skips
			// the loop.
			int its = size == 0? 0 : ((int)(1+Math.log(size)/Math.log(2)));
			for (int it = 0; it < its; it++)
				{
				// this should never overflow because size is limited by available memory
				// afaik, the largest java array that can be allocated max 2GB
				int pos = (minimum + maximum) / 2;
				if (cumulativeTrackLength < cumulativeLengths[pos])
					maximum = pos;
				else
					minimum = pos;
				}
			
			return (minimum + maximum) / 2;
			}
		
		@Override
		public void render()
			{
			super.render();
			
			// Only the selected rail in edit mode shows its path overlay.
			if (WorldEditor.me.isEditingEnabled() && WorldEditor.me.isSelected(this))
				{
				forceEagerEvaluation();
				
				float[] verts = model[0].getVertices();
				GL2 gl = GFX.gl;
				
				gl.glDisable(GL2.GL_LIGHTING);
				
				gl.glColor4fv(GFX.BLUE, 0);
				//TODO: lines should be transparent
				
				gl.glPushMatrix();
				loadTransform();
				
				gl.glBegin(GL2.GL_LINE_STRIP);
				for (int i = 0; i < vertexChain.length; i++)
					{
					gl.glVertex3fv(verts, vertexChain[i]*3);
					}
				gl.glEnd();
				
				gl.glPointSize(4);
				gl.glBegin(GL2.GL_POINTS);
				
				for (int i = 0; i < vertexChain.length; i++)
					{
					// Points shade from red at the start vertex to green at the far end, showing
					// the chain direction.
					float f = i/(float)(vertexChain.length-1);
					gl.glColor4f(1-f, f, 0, 1);
					gl.glVertex3fv(verts, vertexChain[i]*3);
					}
				
				gl.glEnd();
				gl.glPointSize(1);
				
				
				gl.glEnable(GL2.GL_LIGHTING);
				
				gl.glPopMatrix();
				}
			}
		
		@Override
		public void addLink(Linkable other) throws IllegalArgumentException
			{
			throw new IllegalArgumentException (this+" cannot have outgoing links...");
			}

		@Override
		public boolean acceptLink(Linkable source) throws IllegalArgumentException
			{
			// Anything other than a RailCart is refused with an exception.
			if (!(source instanceof RailCart))
				throw new IllegalArgumentException(""+this+" can only be linked to by RailCarts...");
			
			return true;
			}
		
		@Override
		public void breakLink(Linkable other)
			{
			System.err.println(this+" cannot break link because it cannot have links");
			new Throwable().printStackTrace();
			}
		
		@Override
		public Linkable[] getLinks()
			{
			return new Linkable[0];
			}
		
		@Override
		public void setLinks(Linkable[] links)
			{
			}
		
		@Override
		public Object push(Linkable source, Object message)
			{
			return false;
			}
		
		@Override
		public void sendInitialMessage()
			{
			}
		}

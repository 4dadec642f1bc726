/*
 * Box-blurs one image row at a time with a running window sum and writes each result transposed,
 * so a second call with width and height swapped blurs the other axis and restores the layout.
 * blurRed averages only the first of four 16-bit channels, weighted by alpha, while blur averages
 * every byte component equally.
 */
package graphics;

import java.util.Arrays;

import util.Calc;

public class BoxBlurFilter {
 public static void blurRed(short[] src,short[] dest,int width,int height,int radius) {
  // Clamping keeps the window inside the image on both passes.
  if (radius>=width) radius=width-1;
  if (radius>=height) radius=height-1;
  int Y,x;
  long sr,sa,a;
  int indd;
  int ind,srcInd;
  for (Y=0; Y<height; Y++) {
   sr=0; sa=0;
   for (x=0; x<=radius; x++) {
    ind=4*(width*Y+x);
    // Alpha and channel are read as unsigned 16-bit values; the sums use long to hold products of
    // two 16-bit values.
    a=src[ind+3]&0xffff;
    sr+=(src[ind  ] & 0xffff)*a;
    sa+=a;
   }
   for (x=0; x<width; x++) {
    srcInd=4*(width*Y+x);
    // Destination index swaps x and Y, giving a height-wide transposed image.
    indd=4*(height*x+Y);
    if (src[srcInd+3]==0)
     Arrays.fill(dest,indd,indd+4,(short)0);
    else {
     // The current pixel has nonzero alpha and is inside the window, so sa is positive here.
     dest[indd+0]=(short)(sr/sa);
     dest[indd+1]=src[srcInd+1];
     dest[indd+2]=src[srcInd+2];
     dest[indd+3]=src[srcInd+3];
    }
    // Slides the window: the sum covers x-radius..x+radius, clipped to the row.
    if (x+radius+1<width) {
     ind=4*(width*Y+x+radius+1);
     a=src[ind+3]&0xffff;
     sr+=(((src[ind]) & 0xffff)*a); sa+=a;
    }
    if (x>=radius) {
     ind=4*(width*Y+x-radius);
     a=src[ind+3]&0xffff;
     sr-=(((src[ind]) & 0xffff)*a); sa-=a;
    }
   }
  }
 }
 public static void blur(byte[] src,byte[] dest,int components,int width,int height,int radius) {
  if (radius>=width) radius=width-1;
  if (radius>=height) radius=height-1;
  final int tableSize=(2*radius+1);
  // Lookup table replacing division: divide[sum] is sum/(2r+1) for any sum up to 255 components
  // over the window.
  final byte[] divide=new byte[256*tableSize];
  for (int i=0;i<256*tableSize;i++) {
   divide[i]=(byte)(i/tableSize);
  }
  final int wcomp=width*components;
  int inIndex=0;
  int outIndex=0;
  int ti;
  int[] dComp=new int[components];
  for (int y=0;y<height;y++) {
   outIndex=y*components;
   for (int i=0;i<components;i++) {
    dComp[i]=0;
   }
   for (int i=-radius;i<=radius;i++) {
    // Samples beyond the row edges are limited to the row before summing.
    ti=inIndex+Calc.limit(i,0,width)*components;
    for (int c=0;c<components;c++) {
     dComp[c]+=src[ti+c]&0xff;
    }
   }
   for (int x=0;x<width;x++) {
    // Near the edges, indices are clamped to the end pixels, keeping the count at 2r+1 so the
    // table division still applies.
    int i1=x+radius+1;
    if (i1>=width)
     i1=width-1;
    int i2=x-radius;
    if (i2<0)
     i2=0;
    i1=inIndex+i1*components;
    i2=inIndex+i2*components;
    for (int c=0;c<components;c++) {
     int s1=src[i1+c]&0xff;
     int s2=src[i2+c]&0xff;
     dest[outIndex+c]=divide[dComp[c]];
     dComp[c]+=s1-s2;
    }
    // output is written transposed
    outIndex+=components*height;
   }
   inIndex+=wcomp;
  }
 }
}

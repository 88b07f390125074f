/*
 * Straightens and crops the main object in a colour image against its background. loadImage fills
 * originalImage. fix median-blurs, thresholds and traces contours to find a minimum-area rotated
 * rectangle around the foreground, rotates the image level and crops it with padding. When an
 * extra rotation is asked for, fix hands off to fix2, which rotates again, re-detects the bounds
 * and crops. The crop is stored in fixedImage, resize scales it into resizedImage, and both save
 * methods write resizedImage, so calls must go loadImage, fix, resize, then a save.
 */
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class StampFix {
	public Mat originalImage, fixedImage, resizedImage;
	public double avgBGColor;	
	private String originalImagePath, originalFilename; 
	
	/**
	 * Contour points closer than 3 pixels to any image edge count as border points and are left
	 * out of every bounding calculation.
	 */
	static final double boundingThreshold = 3;
	/**
	 * Median blur kernel size; medianBlur needs an odd value.
	 */
	static final int blurRange = 11;

	double binaryImageThreshold;
	int threshType;
	Scalar bgScalar, bgScalarBin;
	
	/**
	 * BORDER_REPLICATE repeats edge pixels, so the bgScalar values passed next to it do not colour
	 * borders or rotation fill.
	 */
	int bType = Core.BORDER_REPLICATE;
	int intThresholdW, intThresholdB;

	
	/**
	 * Starts with an empty Mat so originalImage is never null before loadImage runs.
	 */
	public StampFix(){
		originalImage = new Mat();				
	}
	
	public void loadImage(String imagepath, String fName){
        // imread returns an empty Mat when the file cannot be read.
        originalImage = Imgcodecs.imread(imagepath);   
        originalImagePath = imagepath; originalFilename = fName;        
	}
	
	/**
	 * Scales fixedImage, so fix must run first. Modes: N keeps the size, P scales by a percent, H
	 * and W set that side and keep the aspect ratio, L sets the longer side. For example, an
	 * 800x600 image with P and 50 gives 400x300, and with L and 200 gives 200x150. Any other mode
	 * returns an empty Mat.
	 */
	public Mat resize(String strX, double dblX){
		Mat image = fixedImage.clone();
		Mat resized = new Mat();
		
		double iH = image.height();
		double iW = image.width();	
		
		if (strX.equals("N")){
			resized = fixedImage.clone();
		}
		else if (strX.equals("P")){
			Size sz = new Size(iW*dblX/100, iH*dblX/100);			
			Imgproc.resize( image, resized, sz );
		}
		else if (strX.equals("H")){						
			Size sz = new Size(iW*dblX/iH, dblX);			
			Imgproc.resize( image, resized, sz );
		}
		else if (strX.equals("W")){						
			Size sz = new Size(dblX, iH*dblX/iW);			
			Imgproc.resize( image, resized, sz );
		}
		else if (strX.equals("L")){			
			if (iH > iW){
				Size sz = new Size(iW*dblX/iH, dblX);			
				Imgproc.resize( image, resized, sz );
			}
			else{
				Size sz = new Size(dblX, iH*dblX/iW);			
				Imgproc.resize( image, resized, sz );
			}
		}

		resizedImage = resized;			
		
		return resized;
	}
	
	public void saveImageB(String suff, String ext, boolean dPath, String PathB){	
		if (dPath){			
			// The lookahead splits only at the last dot, so "a.b.jpg" gives "a.b" and "jpg". A
			// name with no dot gives one token, and the Source branch then throws
			// ArrayIndexOutOfBoundsException.
			String[] tokens = originalFilename.split("\\.(?=[^\\.]+$)");	
			String savedFileName = "";
			// Any ext containing "Source" keeps the original extension. Any other ext is appended
			// as is, so it must carry its own dot, such as ".png".
			if (ext.matches("(.*)Source(.*)")){
				// PathB is joined directly to the name, so it needs a trailing separator.
				savedFileName = PathB + tokens[0] + suff + "." + tokens[1];
			}
			else{
				savedFileName = PathB + tokens[0] + suff + ext;
			}			
			Imgcodecs.imwrite(savedFileName, resizedImage); 
		}
		else {
			String[] tokens = originalImagePath.split("\\.(?=[^\\.]+$)");
			String savedFileName = "";
			if (ext.matches("(.*)Source(.*)")){
				savedFileName = tokens[0] + suff + "." + tokens[1];
			}
			else{
				savedFileName = tokens[0] + suff + ext;
			}			
			Imgcodecs.imwrite(savedFileName, resizedImage);
		}
	}
			
	
	/**
	 * imwrite picks the output format from the filename's extension.
	 */
	public void saveImage(String filename){	
		Imgcodecs.imwrite(filename, resizedImage);		
	}
	  
	/**
	 * For example, on a 500-pixel-wide image, x = 498 gives |498 - 500| = 2, which is under 3, so
	 * the point is on the boundary.
	 */
	private boolean isOnBoundary(Point p, Mat image) {
		double x = p.x, y = p.y;		
		
		if (Math.abs(x) < boundingThreshold || Math.abs(x - image.width()) < boundingThreshold) return true;
		if (Math.abs(y) < boundingThreshold || Math.abs(y - image.height()) < boundingThreshold) return true;		
		
		return false;
	}
	
	public Mat fix(double pad, double rot, double prerot, int intThresholdW, int intThresholdB){
		Mat image = originalImage.clone();
		
		// The pixel at row 1, column 1 is the background sample, averaged over three channels, so
		// the image must have at least three channels.
		double[] bgPt = image.get(1,1);
		avgBGColor = (bgPt[0] + bgPt[1] + bgPt[2])/3;
		
		// Both threshold modes leave bright pixels nonzero and dark pixels zero after inversion as
		// set here. Contours therefore trace the edges between background and content.
		if (avgBGColor < 128){				//if image background is dark
			binaryImageThreshold = intThresholdB;		//use lighter threshold for BG
			threshType = Imgproc.THRESH_BINARY_INV;
			bgScalar = new Scalar(0,0,0);			
			bgScalarBin = new Scalar(0);
		}
		else{								//if image background is light
			binaryImageThreshold = intThresholdW;		//use darker threshold for BG
			threshType = Imgproc.THRESH_TOZERO;
			bgScalar = new Scalar(255,255,255);			
			bgScalarBin = new Scalar(255);
		}
		
		double oH = image.rows();
		double oW = image.cols();
		
		Mat image2 = new Mat();
		
		//create padding
		double rect_diag1 = Math.sqrt(oH*oH + oW*oW);		
		// Pads each side by the diagonal minus that side. A 300x400 image has a diagonal of 500,
		// so it gets 200 rows top and bottom and 100 columns left and right, giving 700x600. That
		// keeps the original inside the canvas when rotated about the centre at any angle.
		int diffH = (int)rect_diag1-(int)oH;
		int diffW = (int)rect_diag1-(int)oW;		 

		Core.copyMakeBorder(image, image2, diffH, diffH, diffW, diffW, bType, bgScalar);		
		
		//compute rotation transform
		double oH2 = image2.rows();
		double oW2 = image2.cols();
								
		Point center = new Point(oW2/2, oH2/2);		
		
		// getRotationMatrix2D treats positive angles as counter-clockwise, so negating makes a
		// positive prerot turn the image clockwise.
		prerot = - prerot;
		
		Mat rotMatrix = Imgproc.getRotationMatrix2D(center, prerot, 1.0);
		
		Size pyt_size1 = new Size(image2.width(), image2.height());
		Imgproc.warpAffine(image2, image2, rotMatrix, pyt_size1, Imgproc.INTER_CUBIC, bType, bgScalar);
				
			// Unblurred copy that supplies the output pixels; image2 itself is blurred next.
			Mat image3 = image2.clone();
	        
	        Imgproc.medianBlur(image2, image2, blurRange);	
			
	        Mat binary = new Mat();
			binary.create(new Size(image2.cols(), image2.rows()), CvType.CV_8UC1);		          		         
		    binary.setTo(bgScalarBin);
	
	        Mat temp = new Mat();	         		
	        Imgproc.cvtColor(image2, temp, Imgproc.COLOR_BGR2GRAY);		         
	        
	        Imgproc.threshold( temp, binary, binaryImageThreshold, 255, threshType );			         
                     	    
    	    List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
	    	    
	        // RETR_LIST returns every contour without hierarchy; CHAIN_APPROX_SIMPLE keeps only
	        // segment endpoints, which is enough for minAreaRect.
	        Imgproc.findContours(binary, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE );		          
	    	    
	        List<Point> pt = new ArrayList<Point>();
	    	int i, j;            	    	        	    
	    	    
	        // Pools the non-border points of all contours into one set, so the rectangle encloses
	        // all detected content.
	        for( i = 0; i < contours.size(); i++ ){
	        	for (j = 0; j < contours.get(i).toArray().length; j++){
	        		Point p = contours.get(i).toArray()[j];
	        		if (!isOnBoundary(p, image2)){
	        			pt.add(p);           			
	        		}
	        	}			          	
	       } 	          	   		    	    
		 	    
	       MatOfPoint2f pts = new MatOfPoint2f();
	       pts.fromList(pt);		
		   	    	    	    
	       RotatedRect minRect = Imgproc.minAreaRect(pts);	
	       	                   
	       Point[] point = new Point[4];           	
	       minRect.points(point);
	           	    
	       // Draws onto the blurred working copy, not image3, so the lines never reach the output.
	       for (i = 0; i < 4; i++){            		
	    	   Imgproc.line(image2, point[i], point[(i+1)%4], new Scalar(255,0,0));            		
	       }
	           
	      		      		    
	       Mat rotated = new Mat();
	       Mat cropped = new Mat();
	                              
	       double angle = minRect.angle;                
	       Size rect_size = minRect.size;
	                     
	       // Keeps the turn under 45 degrees. For example, an angle of -80 becomes 10, and width
	       // and height swap to match the new orientation.
	       if (minRect.angle < -45) {
	           angle += 90.0;
	           double tmp = rect_size.width;
	           rect_size.width = rect_size.height;
	           rect_size.height = tmp;
	       }
	           
	       // Perform the affine transformation
	       Mat M = Imgproc.getRotationMatrix2D(minRect.center, angle, 1.0);
	       // Rotates the unblurred copy about the rectangle's centre, which stays put, so that
	       // centre can be used directly for cropping.
	       Imgproc.warpAffine(image3, rotated, M, image3.size(), Imgproc.INTER_CUBIC, bType, bgScalar);            
           
	       if (rot == 0){
	           // Crop the resulting image
	           rect_size.width += pad*2;
	           rect_size.height += pad*2;
	           Imgproc.getRectSubPix(rotated, rect_size, minRect.center, cropped);			  
		    	    
	           fixedImage = cropped; 		 	    
		 	    		    
	           return cropped;
	       }
	         	      	      	      
	       // With an extra rotation requested, the leveled content is detected again to find the
	       // pivot that fix2 uses.
	       Mat rotClone = rotated.clone();
	      	      	      	     
	       Imgproc.medianBlur(rotClone, rotClone, blurRange);	
			
	       Mat binaryC = new Mat();
	       binaryC.create(new Size(rotClone.cols(), rotClone.rows()), CvType.CV_8UC1);		          		         
	       binaryC.setTo(bgScalarBin);
	
	       Mat tempC = new Mat();	         		
	       Imgproc.cvtColor(rotClone, tempC, Imgproc.COLOR_BGR2GRAY);		         
	        
	       Imgproc.threshold( tempC, binaryC, binaryImageThreshold, 255, threshType );			         
                     	    
    	   List<MatOfPoint> contoursC = new ArrayList<MatOfPoint>();
	    	    
	      Imgproc.findContours(binaryC, contoursC, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE );		          
	    	    
	    	
	        //e.g. contoursC bounding box
	        double maxXC = 0, minXC = rotClone.width(), maxYC = 0, minYC = rotClone.height();   
	        
	        // Maxima start at 0 and minima at the image size, so any qualifying point moves them.
	        // If no point qualifies, the centre works out to the middle of the image.
	        for( i = 0; i < contoursC.size(); i++ ){
	        	Imgproc.contourArea(contoursC.get(i));	        	
	        	
		    	for (j = 0; j < contoursC.get(i).toArray().length; j++){
		    	    		Point pC = contoursC.get(i).toArray()[j];
		    	    		// image2 has the same size as rotClone, because rotated was made at
		    	    		// image3's size.
		    	    		if (!isOnBoundary(pC, image2)){
		    	    				    	    			          		
		    	    			if (pC.x > maxXC){maxXC = pC.x;}
		    	    			if (pC.x < minXC){minXC = pC.x;}
		    	    			if (pC.y > maxYC){maxYC = pC.y;}
		    	    			if (pC.y < minYC){minYC = pC.y;}	            			
		    	    					    	    		
		    	    		}
		    	}			          	
	    	} 	      	   		    	    
		 	    
	
	        Point frCenterC = new Point(minXC + (maxXC-minXC)/2, minYC + (maxYC-minYC)/2);
	        
	        // The centre of the content's upright bounding box becomes the pivot for the extra
	        // rotation.
	        return fix2(rotated, pad, rot, frCenterC, avgBGColor);
	}
	
	///////////////////////////////////////////////////////////////////////
	public Mat fix2(Mat rotated, double pad, double rot, Point mrc, double avgBGColor){
			
		Mat image = rotated.clone();
		
		// Negated for the same clockwise reason as prerot in fix.
		rot = -rot;
		
		double oH = image.rows();
		double oW = image.cols();
		
		//create padding
		double rect_diag1 = Math.sqrt(oH*oH + oW*oW);		
		
		// Output canvas is a square with side equal to the input diagonal. A 600x700 input gives
		// about 922x922.
		Size pyt_size1 = new Size(rect_diag1, rect_diag1);							
				
		Mat rotMatrix = Imgproc.getRotationMatrix2D(mrc, rot, 1.0);
		Imgproc.warpAffine(image, image, rotMatrix, pyt_size1, Imgproc.INTER_CUBIC, bType, bgScalar );
			   	    	    	      	     
	    // Unblurred copy kept for the final crop.
	    Mat image2 = image.clone();
          	      	      	     
	    Imgproc.medianBlur(image, image, blurRange);	
			
	    Mat binary = new Mat();			
	    binary.create(new Size(image.cols(), image.rows()), CvType.CV_8UC1);		          		         
	    binary.setTo(bgScalarBin);

	    Mat temp = new Mat();	         		
	    Imgproc.cvtColor(image, temp, Imgproc.COLOR_BGR2GRAY);		         
	        
	    Imgproc.threshold( temp, binary, binaryImageThreshold, 255, threshType );			         
                     	    
	    List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
	    	    
	    Imgproc.findContours(binary, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE );		          
	    	    
	    	            	    	        	    
	    //e.g. contours bounding box
	    double maxX = 0, minX = image.width(), maxY = 0, minY = image.height();   
	        
	    // Same bounding-box scan as in fix, now on the rotated canvas.
	    for(int i = 0; i < contours.size(); i++ ){
		    	for (int j = 0; j < contours.get(i).toArray().length; j++){
		    	    		Point p = contours.get(i).toArray()[j];
		    	    		if (!isOnBoundary(p, image)){
		    	    				    	    			          		
		    	    			if (p.x > maxX){maxX = p.x;}
		    	    			if (p.x < minX){minX = p.x;}
		    	    			if (p.y > maxY){maxY = p.y;}
		    	    			if (p.y < minY){minY = p.y;}		    	    			
		    	    		}
		    	}			          	
	    } 	      	   		    	    
		 	    

        // Bounding box plus pad on each side. With minX 100, maxX 300 and pad 5, the width is 210
        // and the centre x is 200.
        double bbw = maxX - minX + pad*2;
    	double bbh = maxY - minY + pad*2;
    	
        Size flatRectSize = new Size(bbw, bbh);
    	    	
    	Point frCenter = new Point(minX + (maxX-minX)/2, minY + (maxY-minY)/2);
    	
        Mat cropped = new Mat();    	
    	
        // Crops from the unblurred copy; getRectSubPix fills any part outside the image by
        // replicating the border.
        Imgproc.getRectSubPix(image2, flatRectSize, frCenter, cropped);	    		    
	      	    	    	      	
 		// Stored so resize can scale it.
 		fixedImage = cropped; 		
		
		return cropped;		
	}
	

}

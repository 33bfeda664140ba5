/*
 * Loads an animated sprite from a binary resource and draws it from one shared Image. load parses
 * three tables: regions (source rectangles in the image), frames (pieces that place a region at an
 * offset with a transform, plus bounds, rectangles and points) and sequences (ordered frame
 * indices with a tag). setSequence, setFrame and nextFrame move through the current sequence,
 * getFrameIndex turns that position into a frame, and paint draws that frame's pieces where they
 * touch the Graphics clip. A non-zero sequence tag mirrors or turns the whole frame by moving each
 * piece and combining its transform through TRANSFORMS.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2
{
    /**
     * Composition table for the eight MIDP sprite transform codes:
     * TRANSFORMS[pieceTransform][sequenceTag] is the single code paint draws the piece with. Row
     * and column 0 leave the other code unchanged, and mirror (2) combined with mirror (2) gives
     * 0.
     */
    public static final int[][] TRANSFORMS = {
        {
            0, 1, 2, 3, 4, 5, 6, 7
        },
        {
            1, 0, 3, 2, 5, 4, 7, 6
        },
        {
            2, 3, 0, 1, 6, 7, 4, 5
        },
        {
            3, 2, 1, 0, 7, 6, 5, 4
        },
        {
            4, 6, 5, 7, 0, 2, 1, 3
        },
        {
            5, 7, 4, 6, 1, 3, 0, 2
        },
        {
            6, 4, 7, 5, 2, 0, 3, 1
        },
        {
            7, 5, 6, 4, 3, 1, 2, 0
        }
    };
    /**
     * Layout per frame: [0] array length, [1] piece count, [2] rectangle count, [3] point count,
     * then [4] to [7] the bounds read by getMinY, getMaxY, getMinX and getMaxX in that order.
     * After these come 4 ints per piece (region, x, y, transform), 4 per rectangle and 2 per
     * point.
     */
    public int[][] frames;
    /**
     * Layout per sequence: [0] array length, [1] frame count, [2] pair flag, [3] tag, then one
     * frame index per position, or two ints per position when the flag is 1.
     */
    public int[][] sequences;
    /**
     * Source rectangles in image as x, y, width and height. Pieces refer to them by index.
     */
    public int[][] regions;
    public int frameCount;
    public int sequenceCount;
    public int regionCount;
    public int currentSequence;
    public int currentFrame;
    public int offsetX;
    public int offsetY;
    public Image image;
    public boolean loaded;
    /**
     * Subtracted from the position given to paint, so this point of the sprite lands on that
     * position.
     */
    public int anchorX;
    public int anchorY;
    public int spare;

    /**
     * The comparisons are strict, so rectangles that only share an edge still count as
     * overlapping: x0 = 0, w0 = 10 and x1 = 10 is not rejected. paint uses this only to skip
     * pieces outside the clip.
     */
    public static boolean intersects( int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1 )
    {
        if ( y1 + h1 < y0 || y1 > y0 + h0 || x1 + w1 < x0 || x1 > x0 + w0 )
            return false;
        return true;
    }

    public static void drawRegion( Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int destX, int destY, int anchor )
    {
        g.drawRegion( img, srcX, srcY, w, h, transform, destX, destY, anchor );
    }

    /**
     * Parses at once. A failed load is only printed, which leaves loaded false, so paint then
     * draws nothing.
     */
    public Sprite2( String resource, Image img )
    {
        load( resource, img );
    }

    public final void load( String resource, Image img )
    {
        if ( MainCanvas.checkIntegrity1() )
            return;
        InputStream stream = null;
        try
        {
            // The class passed is String's, since resource is a String.
            stream = MainCanvas.openResource( resource.getClass(), resource );
            DataInputStream input = new DataInputStream( stream );
            int magic = input.readInt();
            // 0x53505258, "SPRX"
            if ( magic != 1397772888 )
                throw new Exception( "invalid SpriteX format\n" );
            // After the magic come two bytes that must be 33 and then 1. Any mismatch throws into
            // the catch below, so loaded stays false.
            byte versionMajor = input.readByte();
            if ( versionMajor != 33 )
                throw new Exception( "version no matching\n" );
            byte versionMinor = input.readByte();
            if ( versionMinor != 1 )
                throw new Exception( "byte sequence error\n" );
            regionCount = input.readInt();
            regions = new int[regionCount][4];
            for ( int i = 0; i < regionCount; i++ )
            {
                regions[i][0] = input.readInt();
                regions[i][1] = input.readInt();
                regions[i][2] = input.readInt();
                regions[i][3] = input.readInt();
            }
            frameCount = input.readInt();
            frames = new int[frameCount][];
            for ( int i = 0; i < frameCount; i++ )
            {
                int moduleCount = input.readInt();
                int rectCount = input.readInt();
                int pointCount = input.readInt();
                // Eight header ints plus the three payloads. Example: 2 pieces, 1 rectangle and 3
                // points give 8 + 8 + 4 + 6 = 26 ints.
                int length = moduleCount * 4 + rectCount * 4 + 8 + pointCount * 2;
                frames[i] = new int[length];
                frames[i][0] = length;
                frames[i][1] = moduleCount;
                frames[i][2] = rectCount;
                frames[i][3] = pointCount;
                frames[i][4] = input.readInt();
                frames[i][5] = input.readInt();
                frames[i][6] = input.readInt();
                frames[i][7] = input.readInt();
                int dataOffset = 8;
                for ( int j = 0; j < moduleCount; j++ )
                {
                    frames[i][j * 4 + 0 + dataOffset] = input.readInt();
                    frames[i][j * 4 + 1 + dataOffset] = input.readInt();
                    frames[i][j * 4 + 2 + dataOffset] = input.readInt();
                    frames[i][j * 4 + 3 + dataOffset] = input.readInt();
                }
                // Each block starts where the previous one ended, so pieces begin at 8, rectangles
                // follow them and points come last.
                dataOffset += moduleCount * 4;
                for ( int j = 0; j < rectCount; j++ )
                {
                    frames[i][j * 4 + 0 + dataOffset] = input.readInt();
                    frames[i][j * 4 + 1 + dataOffset] = input.readInt();
                    frames[i][j * 4 + 2 + dataOffset] = input.readInt();
                    frames[i][j * 4 + 3 + dataOffset] = input.readInt();
                }
                dataOffset += rectCount * 4;
                for ( int j = 0; j < pointCount; j++ )
                {
                    frames[i][j * 2 + 0 + dataOffset] = input.readInt();
                    frames[i][j * 2 + 1 + dataOffset] = input.readInt();
                }
            }
            sequenceCount = input.readInt();
            sequences = new int[sequenceCount][];
            for ( int i = 0; i < sequenceCount; i++ )
            {
                int frameCountLocal = input.readInt();
                // Only a flag byte of 1 means two ints per position; any other value is stored as
                // read, and positions are then read one int each. Example: 5 frames give 14 ints
                // when paired and 9 otherwise.
                byte pairFlag = input.readByte();
                boolean hasExtra = pairFlag == 1;
                int length = !hasExtra ? frameCountLocal + 4 : frameCountLocal * 2 + 4;
                sequences[i] = new int[length];
                sequences[i][0] = length;
                sequences[i][1] = frameCountLocal;
                sequences[i][2] = pairFlag;
                // This tag is what paint applies as the transform for the whole sequence.
                sequences[i][3] = input.readInt();
                int dataOffset = 4;
                if ( hasExtra )
                {
                    for ( int j = 0; j < frameCountLocal; j++ )
                    {
                        sequences[i][dataOffset] = input.readInt();
                        sequences[i][dataOffset + 1] = input.readInt();
                        dataOffset += 2;
                    }
                } else
                {
                    for ( int j = 0; j < frameCountLocal; j++ )
                    {
                        sequences[i][dataOffset] = input.readInt();
                        dataOffset++;
                    }
                }
            }
            // setImage throws on a null img, and the catch handles that like a parse error, before
            // loaded is set.
            setImage( img );
            loaded = true;
            stream.close();
        } catch ( Exception ex )
        {
            ex.printStackTrace();
            try
            {
                if ( stream != null )
                    stream.close();
            } catch ( Exception e )
            {
            }
        }
    }

    public final void setImage( Image img )
    {
        if ( img == null )
            throw new NullPointerException();
        image = img;
    }

    /**
     * The position resets to 0 because the old position may not exist in the new sequence.
     */
    public final void setSequence( int sequenceIndex )
    {
        if ( sequenceIndex < 0 || sequenceIndex >= sequenceCount )
            throw new IndexOutOfBoundsException();
        currentSequence = sequenceIndex;
        currentFrame = 0;
    }

    /**
     * The bound is the current sequence's frame count, so set the sequence before the frame.
     */
    public final void setFrame( int frameIndex )
    {
        if ( frameIndex < 0 || frameIndex >= getFrameCount() )
            throw new IndexOutOfBoundsException();
        currentFrame = frameIndex;
    }

    public final int getSequenceTag()
    {
        return sequences[currentSequence][3];
    }

    /**
     * Wraps to the first position: position 4 of a 5-frame sequence goes to 0.
     */
    public final void nextFrame()
    {
        currentFrame = ( currentFrame + 1 ) % getFrameCount();
    }

    /**
     * Turns the position within the current sequence into an index into frames. In paired
     * sequences only the first int of each pair is used, at 4 + 2 * position.
     */
    public final int getFrameIndex()
    {
        if ( isPaired() )
        {
            return sequences[currentSequence][4 + currentFrame * 2];
        } else
        {
            return sequences[currentSequence][4 + currentFrame];
        }
    }

    public final int getFrameCount()
    {
        return sequences[currentSequence][1];
    }

    public final boolean isPaired()
    {
        return sequences[currentSequence][2] == 1;
    }

    public final void setPosition( int x, int y )
    {
        offsetX = x;
        offsetY = y;
    }

    public final void move( int dx, int dy )
    {
        offsetX += dx;
        offsetY += dy;
    }

    /**
     * The bounds are the current frame's header slots shifted by offsetX and offsetY. anchorX and
     * anchorY are not applied here.
     */
    public final int getMinY()
    {
        return offsetY + frames[getFrameIndex()][4];
    }

    public final int getMaxY()
    {
        return offsetY + frames[getFrameIndex()][5];
    }

    public final int getMinX()
    {
        return offsetX + frames[getFrameIndex()][6];
    }

    public final int getMaxX()
    {
        return offsetX + frames[getFrameIndex()][7];
    }

    /**
     * Size of the current frame's bounding box, which does not depend on position.
     */
    public final int getWidth()
    {
        return getMaxX() - getMinX();
    }

    public final int getHeight()
    {
        return getMaxY() - getMinY();
    }

    public final void paint( Graphics g, int x, int y )
    {
        if ( g == null )
            throw new NullPointerException();
        if ( !loaded )
            return;
        // Positions are worked out from the anchor-adjusted origin. The clip is read once, and a
        // piece is drawn only if its destination rectangle touches it.
        int drawX = x - anchorX;
        int drawY = y - anchorY;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int flipTag = getSequenceTag();
        // Tag 0 draws each piece at its stored offset with its own transform and skips the
        // repositioning below.
        if ( flipTag == 0 )
        {
            int frameIndex = getFrameIndex();
            int pieceCount = frames[frameIndex][1];
            int dataOffset = 8;
            for ( int i = 0; i < pieceCount; i++ )
            {
                int regionIndex = frames[frameIndex][dataOffset + 0];
                int destX = frames[frameIndex][dataOffset + 1] + drawX;
                int destY = frames[frameIndex][dataOffset + 2] + drawY;
                int transform = frames[frameIndex][dataOffset + 3];
                int srcX = regions[regionIndex][0];
                int srcY = regions[regionIndex][1];
                int width = regions[regionIndex][2];
                int height = regions[regionIndex][3];
                if ( intersects( destX, destY, width, height, clipX, clipY, clipWidth, clipHeight ) )
                    drawRegion( g, image, srcX, srcY, width, height, transform, destX, destY, Graphics.TOP | Graphics.LEFT );
                dataOffset += 4;
            }

            return;
        }
        int frameIndex = getFrameIndex();
        int pieceCount = frames[frameIndex][1];
        int dataOffset = 8;
        for ( int i = 0; i < pieceCount; i++ )
        {
            int regionIndex = frames[frameIndex][dataOffset + 0];
            int destX = frames[frameIndex][dataOffset + 1] + drawX;
            int destY = frames[frameIndex][dataOffset + 2] + drawY;
            int transform = frames[frameIndex][dataOffset + 3];
            int srcX = regions[regionIndex][0];
            int srcY = regions[regionIndex][1];
            int width = regions[regionIndex][2];
            int height = regions[regionIndex][3];
            // offX and offY are the stored piece offsets with their signs flipped, so each case
            // can reflect the piece about the draw origin.
            int offX = drawX - destX;
            int offY = drawY - destY;
            // combine the piece's own transform with the sequence's transform
            int flipped = TRANSFORMS[transform][flipTag];
            // mirror/rotate the piece position around the draw origin
            switch ( flipTag )
            {
                case 3:
                    destX = drawX - ( width - offX );
                    destY = drawY - ( height - offY );
                    break;

                case 1:
                    destY = drawY - ( height - offY );
                    break;

                // Example for tag 2: a piece 20 wide stored at x offset 10 covers drawX + 10 to
                // drawX + 30. Here destX = drawX - (20 + 10), so it covers drawX - 30 to drawX -
                // 10, its mirror image about drawX.
                case 2:
                    destX = drawX - ( width - offX );
                    break;

                // Tags 4 to 7 swap axes: the stored y offset places the piece along x and the
                // stored x offset along y. Where the turn also reverses an axis, the code
                // subtracts the height or width.
                case 6:
                    destX = drawX - offY;
                    destY = drawY - ( width - offX );
                    break;

                case 7:
                    destX = drawX - ( height - offY );
                    destY = drawY - ( width - offX );
                    break;

                case 4:
                    destX = drawX - offY;
                    destY = drawY - offX;
                    break;

                case 5:
                    destX = drawX - ( height - offY );
                    destY = drawY - offX;
                    break;

                // A tag with no case here keeps the stored position but still combines its
                // transform through TRANSFORMS.
                default:
                    break;
            }
            // Transforms 4 to 7 turn the piece a quarter, so it covers height x width.
            if ( flipped < 4 ? intersects( destX, destY, width, height, clipX, clipY, clipWidth, clipHeight )
                    : intersects( destX, destY, height, width, clipX, clipY, clipWidth, clipHeight ) )
                drawRegion( g, image, srcX, srcY, width, height, flipped, destX, destY, Graphics.TOP | Graphics.LEFT );
            dataOffset += 4;
        }

    }

    /**
     * Draws at the position last set by setPosition or move.
     */
    public final void paint( Graphics g )
    {
        paint( g, offsetX, offsetY );
    }

}

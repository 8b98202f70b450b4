/*
 * Encodes an A4 test page as a URF or PWG raster job in memory: a file header, then one page
 * (fixed header plus run-length lines) appended once per copy.
 */
package kr.beldanex.care;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

final class Raster {
    /**
     * Parallel to rgb by index; color 0 selects the four-band pattern, so rgb[0] is never read.
     */
    static final String[] names = {"4색 테스트","검정","청록","자홍","노랑","빈 페이지"};
    static final int[] rgb = {0,0,0x00ffff,0xff00ff,0xffff00,0xffffff};

    static byte[] make(boolean unirast,int dpi,boolean high,int color,int copies)throws IOException {
        if(copies<1||copies>99||color<0||color>=names.length||dpi<72||dpi>1200)
            throw new IOException("부수 또는 해상도를 확인하세요.");

        // A4 page size in pixels at the given resolution
        int w=dpi*21000/2540, h=dpi*29700/2540;
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        DataOutputStream d=new DataOutputStream(out);
        if(unirast){
            d.writeBytes("UNIRAST");d.writeByte(0);d.writeInt(copies);
        }else{
            d.writeBytes("RaS2");
        }
        // per-page header: 32 bytes for URF, 1796 bytes for PWG
        ByteBuffer b=ByteBuffer.allocate(unirast?32:1796);
        if(unirast)
            b.put((byte)24).put((byte)1).put((byte)1).put((byte)(high?5:4)).putInt(12,w).putInt(16,h).putInt(20,dpi);
        else{
            b.put("PwgRaster".getBytes(StandardCharsets.US_ASCII))
             .putInt(276,dpi).putInt(280,dpi).putInt(352,595).putInt(356,841)
             .putInt(372,w).putInt(376,h).putInt(384,8).putInt(388,24)
             .putInt(392,w*3).putInt(400,19).putInt(420,3).putInt(452,copies)
             .putInt(456,1).putInt(460,1).putInt(472,w).putInt(476,h);
            ((Buffer)b).position(1732);b.put("iso_a4_210x297mm".getBytes(StandardCharsets.US_ASCII));
        }
        ByteArrayOutputStream page=new ByteArrayOutputStream();
        page.write(b.array());
        int[] bands=new int[]{0,0xffff00,0xff00ff,0x00ffff};
        // run-length encoded lines: repeat count, then pixel runs of one colour
        for(int y=0;y<h;){
            // For h=3507, y=1754 gives band 2 (magenta) and end=(3*3507+3)/4=2631, so a repeat
            // group never crosses a band edge.
            int band=y*4/h, col=color==0?bands[band]:rgb[color];
            int end=color==0?((band+1)*h+3)/4:h, lines=Math.min(256,end-y);
            // The repeat byte holds the line count minus one, capping a group at 256 lines.
            page.write(lines-1);y+=lines;
            for(int x=0;x<w;x+=128){
                // At 300 dpi, w=2480 gives 19 runs of 128 pixels and one of 48.
                int pix=Math.min(128,w-x);page.write(pix-1);
                // write keeps only the low 8 bits, so these emit red, green, blue.
                page.write(col>>16);page.write(col>>8);page.write(col);
            }
        }
        for(int i=0;i<copies;i++)page.writeTo(d);
        return out.toByteArray();
    }
}

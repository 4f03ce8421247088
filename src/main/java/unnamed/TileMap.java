package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * TileMap - 关卡地图
 *
 * Resource "/map" + mapId, big-endian (DataInputStream):
 *   s16 tileWidth, s16 tileHeight, s16 columns, s16 rows, s32 backgroundColor, s8 layerCount,
 *   then layerCount x MapLayer.read (MapLayer's own per-layer layout).
 * The first layer of type 2 (byte grid, never drawn) is the terrain layer. Layer images are
 * loaded by loadImages, not by load.
 */
public class TileMap {
    public int tileWidth;
    public int tileHeight;
    public int columns; // 地图宽（格）
    public int rows; // 地图高（格）
    public int backgroundColor;
    public int layerCount;
    public MapLayer[] tileLayers;
    public MapLayer terrainLayer; // 地形层
    public boolean simpleDraw;
    public boolean forceRedraw;
    public int screenWidth; // 视图宽
    public int screenHeight; // 视图高
    public int viewX;
    public int viewY;
    public int frameCount;

    public static TileMap load(int mapId, int viewWidth, int viewHeight) throws IOException {
        String path = "/map" + mapId;
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
        TileMap map = new TileMap();
        map.screenWidth = viewWidth;
        map.screenHeight = viewHeight;
        map.tileWidth = in.readShort();
        map.tileHeight = in.readShort();
        map.columns = in.readShort();
        map.rows = in.readShort();
        map.backgroundColor = in.readInt();
        map.layerCount = in.readByte();
        map.tileLayers = new MapLayer[map.layerCount];
        for (int i = 0; i < map.layerCount; i++) {
            map.tileLayers[i] = new MapLayer(map);
            map.tileLayers[i].read(in);
            if (map.terrainLayer == null && map.tileLayers[i].layerType == 2) {
                map.terrainLayer = map.tileLayers[i];
            }
        }
        in.close();
        return map;
    }

    // 推进帧计数并播放层动画
    public void tick() {
        frameCount++;
        for (int i = 0; i < layerCount; i++) {
            tileLayers[i].animate();
        }
    }

    public void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    // 绘制第 from 到 to 层（含两端）
    public void drawLayers(Graphics g, int from, int to) {
        for (int i = from; i <= to; i++) {
            tileLayers[i].paint(g, viewX, viewY);
        }
    }

    public void drawLayersSimple(Graphics g, int from, int to) {
        drawLayers(g, from, to);
        forceRedraw = false;
    }

    // 类型 2 的层从不绘制，不需要图像
    public void loadImages() {
        for (int i = 0; i < layerCount; i++) {
            if (tileLayers[i].layerType != 2) {
                tileLayers[i].loadImage();
            }
        }
    }

    public void unloadImages() {
        for (int i = 0; i < layerCount; i++) {
            if (tileLayers[i].layerType != 2) {
                tileLayers[i].unloadImage();
            }
        }
    }

    public void dispose() {
        for (int i = 0; i < layerCount; i++) {
            tileLayers[i].releaseAll();
        }
        tileLayers = null;
        terrainLayer = null;
        layerCount = 0;
    }
}

/*
 * Hooks the mod into the NeoForge lifecycle. The constructor subscribes setup to the mod bus and
 * this instance to the game bus. Setup loads config and starts services; server stopping shuts the
 * member cache, then stops services.
 */
package com.privelio;

import com.mojang.logging.LogUtils;
import com.privelio.bot.MemberCache;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

/**
 * PriveLio NeoForge 模组入口
 * 此处负责 NeoForge 生命周期挂接
 */
@Mod(NeoForgeBootstrap.MODID)
public class NeoForgeBootstrap {
    public static final String MODID = "privelio";
    private static final Logger LOGGER = LogUtils.getLogger();

    public NeoForgeBootstrap(IEventBus modEventBus) {
        // 公共初始化 (Config 读取 + 服务启动)
        modEventBus.addListener(this::commonSetup);
        // 服务器停止事件
        NeoForge.EVENT_BUS.register(this);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the lambda to the main thread; config loads first so services start
        // with it.
        event.enqueueWork(() -> {
            Config.load();                   // 读取配置
            PriveLio.startServices();      // 启动服务
        });
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Catching here ensures a failing cache shutdown still lets stopServices run.
        try {
            MemberCache.shutdown();
        } catch (Exception ignored) {
            // 关闭时忽略异常
        }
        PriveLio.stopServices();           // 停止服务
        LOGGER.info("PriveLio services stopped");
    }
}

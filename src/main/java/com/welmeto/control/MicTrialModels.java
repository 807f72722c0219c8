/*
 * Holds a fixed table of microphone models for the trial screen. Each entry pairs name,
 * sensitivity, snr, aop and note strings with integer settings.
 */
package com.welmeto.control;

final class MicTrialModels {
    /**
     * Every field is set once in the constructor and is never changed afterwards.
     */
    static final class Model {
        final String name, sensitivity, snr, aop, note;
        final int gain, ltSensitivity, ltSnr, hf, pdmHalf;
        Model(String n, String s, String snr, String aop, int gain, int lts, int ltsnr,
              int hf, int pdmHalf, String note) {
            name = n; sensitivity = s; this.snr = snr; this.aop = aop; this.gain = gain;
            ltSensitivity = lts; ltSnr = ltsnr; this.hf = hf; this.pdmHalf = pdmHalf; this.note = note;
        }
    }

    /**
     * Every hf and pdmHalf in this table falls within the ranges that
     * MicTrialController.Config.valid accepts.
     */
    static final Model[] MODELS = {
        new Model("SD28OB341-009", "-34", "69", "127", 0, -37, 56, 0, 0, "原装麦，作为对比基准"),
        new Model("CXS3625B341S69A128", "-34", "69", "128", 0, -37, 56, 2, 0, "现用麦，可直接替换；有沙沙声时试 1.54 MHz"),
        new Model("MD-KRA341-H10-4", "-34", "68", "124", 0, -37, 55, 2, 0, "可直接替换；略吵约 1 dB，时钟占空比要求 45–55%"),
        new Model("ZW261D3526B-G02", "-34 / -26", "70", "128", 0, -37, 57, 3, 1, "引脚相同、尺寸不同，需核焊盘；规格书为初版，灵敏度前后矛盾，若实为 -26 采集增益改 -8"),
        new Model("MD-HRA371-H10-4N", "-37", "69", "128", 3, -37, 56, 2, 0, "引脚不同，需改板；噪声与原麦相当"),
        new Model("MD-HRA371-H10-3N", "-37", "65.5", "131", 3, -37, 52, 2, 0, "引脚不同，需改板；比原麦吵约 3.5 dB"),
        new Model("MD-HRA371-H10-3W", "-37", "64", "130", 3, -37, 51, 2, 0, "引脚不同，需改板，带防水；比原麦吵约 5 dB"),
        new Model("GTD3526BA-1", "-26", "65", "121", -8, -37, 52, 1, 0, "引脚不同，需改板；比原麦吵约 4 dB，过载点低"),
    };

    /**
     * The private constructor keeps this holder from being instantiated.
     */
    private MicTrialModels() {}
}

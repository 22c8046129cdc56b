/*
 * Runs both client APIs end to end on an in-memory byte array of key=value lines used as the
 * image, printing each result. FUP2AClient first gets style and core data and a licence, then
 * builds a head bundle, reads its hair value back, and deforms the head with a parameter array.
 * fuPTAClient then gets its data and processes the same image into a HeadData. The example reads
 * hair_label through the info reader's init, get and release cycle, and finally drops the data.
 * The setup calls must come before processing, and the info reader must be initialised before any
 * read.
 */
package com.faceunity.p2a_client.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.faceunity.p2a_client.FUP2AClient;
import com.faceunity.p2a_client.P2AClientInterface;
import com.faceunity.p2a_client.fuPTAClient;

/**
 * Goes through the main flow of both parts on input bytes that it makes itself, and prints what comes back.
 */
public class Example {
    public static void main(String[] args) throws InterruptedException {
        byte[] image = "hair_label=2\nid_match_facewarehouse=7\n".getBytes(UTF_8);

        System.out.println("FUP2AClient version: " + FUP2AClient.getVersion());
        System.out.println("setupData(style, core): " + FUP2AClient.setupData("style=1".getBytes(UTF_8), "core=1".getBytes(UTF_8)));
        System.out.println("setupAuth: " + FUP2AClient.setupAuth("licence".getBytes(UTF_8)));
        byte[] head = FUP2AClient.createAvatarHeadWithData(image);
        System.out.println("head " + FUP2AClient.FACE_INFO_KEY_HAIR + ": " + FUP2AClient.getInfoWithServerData(head, FUP2AClient.FACE_INFO_KEY_HAIR));
        // The array has index_count entries, and the tests show deform rejects any other length.
        // Every entry except index_Eye_wide stays at 0.
        float[] params = new float[P2AClientInterface.index_count];
        params[P2AClientInterface.index_Eye_wide] = 0.5f;
        byte[] deformed = FUP2AClient.deformAvatarHeadWithHeadData(head, params);
        // If p2a.report.url was not set on the command line, this prints null, and deform sends no
        // report.
        System.out.println("deformed head: " + deformed.length + " bytes, report to " + System.getProperty("p2a.report.url"));

        System.out.println("fuPTAClient version: " + fuPTAClient.getVersion());
        System.out.println("fuPTASetData: " + fuPTAClient.fuPTASetData("data=1".getBytes(UTF_8)));
        fuPTAClient.HeadData headData = new fuPTAClient.HeadData();
        // Only the fourth flag is true, so bundle_lowp is asked for and bundle_expr_only stays
        // null, as the fuPTAClient tests show for these flags.
        System.out.println("fuPTAProcessHead(bLowp): " + fuPTAClient.fuPTAProcessHead(headData, image, false, true)
                + ", bundle_lowp " + (headData.bundle_lowp != null ? "filled" : "empty"));
        // Info reads go against the bundle passed here until fuPTAInfoRelease. After the release,
        // reads find nothing.
        fuPTAClient.fuPTAInfoInit(headData.bundle);
        System.out.println("info hair_label: " + fuPTAClient.fuPTAInfoGetInt("hair_label"));
        fuPTAClient.fuPTAInfoRelease();
        fuPTAClient.fuPTAReleaseData();

        // gives the report a moment; AsyncTask's pool thread would keep the JVM alive
        Thread.sleep(1000);
        System.exit(0);
    }
}

/*
 * Supplies the SQL text and stream names used to read per-host operating-system samples from the
 * CHM.CHMOS_* tables. setTarget turns a comma-separated host list into an IN clause and stores it
 * in a static field. Every SQL getter splices that clause in, so setTarget must run before any
 * query text is built. getSQLNumRows, getSQLStartTime and getSQLStopTime count the samples in a
 * time window and find its first and last sample time. getSQLQuery joins system, device, network,
 * file-system, process and protocol data into rows keyed by sample time and host, with value
 * columns in the order getDataStreamNames lists.
 */
package plugin.reader.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

public class OS_Signals implements SignalDef
{
    private final static Logger logger = Logger.getLogger(OS_Signals.class.getName());

    /**
     * Bit flags tested against disk_type with bitand in getSQLQuery. The masks built there add two
     * flags together, so a row matches a mask only when both of its bits are set.
     */
    private static final int scrfosmioCONTROLLER = 0x01;
    private static final int scrfosmioDISK = 0x02;
    private static final int scrfosmioPARTITION = 0x04;
    private static final int scrfosmioVOTING_ONLINE = 0x08;
    private static final int scrfosmioVOTING_OFFLINE = 0x10;
    private static final int scrfosmioOCRDSK = 0x20;
    private static final int scrfosmioASMDSK = 0x40;
    private static final int scrfosmioDBFDSK = 0x80;
    private static final int scrfosmioSWAP = 0x100;
    private static final int scrfosmioIOUNKNOWN = 0x200;
    private static final int scrfosmioINVALID = 0x400;
    private static final int scrfosmioSYS = 0x800;

    /**
     * Static, so every instance shares the last setTarget value. The SQL getters splice it in
     * after "AND" or "where", so setTarget must have run first.
     */
    private static String targetNodeClause = "";

    /**
     * Value-column names, in the same order as the columns after sampletime in getSQLQuery's final
     * SELECT. The pairing is by position, so reordering one list without the other shifts every
     * later name onto the wrong value. Several entries are computed rather than copied:
     * NUM_ACTIVE_PROCS is NUM_PROCSONCPU plus CPUQUEUELEN, and PHYSMEMFREE includes MEMCACHE. The
     * CPU percentages, ASM_DB_QUEUE_LEN and OCSSD_CPU_UTILIZATION are divided by 100.
     * PHYSMEM_UTILIZATION is 100 minus free-plus-cache over TOTALMEM times 100, so 25 of 100 gives
     * 75.
     */
    private static ArrayList<String> dStreamName = new ArrayList<>(Arrays.asList(
        "NUM_CPUS",
        "CPUQUEUELEN",
        "CPUSYSTEMPERCENT",
        "CPUUSAGEPERCENT",
        "CPUUSERPERCENT",
        "CPUIOWAITPERCENT",
        "DISK_BYTESREAD_PERSEC",
        "DISK_BYTESWRITE_PERSEC",
        "DISK_NUMIOS_PERSEC",
        "NET_BYTESRECV_PERSEC",
        "NET_BYTESSENT_PERSEC",
        "NUM_OPENFD",
        "NUM_PROCS",
        "NUM_ACTIVE_PROCS",
        "NUM_RTPROCESS",
        "PAGESIN",
        "PAGESOUT",
        "PHYSMEMFREE",
        "MCACHE",
        "SWAPFREE",
        "SWAPIN",
        "SWAPOUT",
        "OTHER_BYTES_READ_PERSEC",
        "OTHER_BYTES_WRITE_PERSEC",
        "OTHER_DEV_THROUGHPUT",
        "ASM_DB_BYTES_READ_PERSEC",
        "ASM_DB_BYTES_WRITE_PERSEC",
        "ASM_DB_LATENCY",
        "ASM_DB_QUEUE_LEN",
        "ASM_DB_UTILIZATION",
        "ASM_DB_THROUGHPUT",
        "ASM_DB_SERVICETIME",
        "ASM_DB_TOTALWAITTIME",
        "ASM_DB_NUM_DISK",
        "SWAP_DEV_TOTALWAITTIME",
        "VOTEDISK_THROUGHPUT",
        "VOTEDISK_TOTALWAITTIME", 
        "VOTEDISK_LATENCY", 
        "VOTEDISK_SERVICETIME", 
        "VOTEDISK_NUM_DISK", 
        "PRIV_BYTES_IN_PERSEC",
        "PRIV_BYTES_OUT_PERSEC",
        "PRIV_TOTAL_ERRORS",
        "PRIV_PKTS_DISCARDED",
        "PUB_BYTES_IN_PERSEC",
        "PUB_BYTES_OUT_PERSEC",
        "PUB_TOTAL_ERRORS", "OH_AVAILABLE_SPACE",
        "OH_FREE_RESOURCE_PERCENTAGE",
        "ROOT_TOTAL_SPACE",
        "ROOT_AVAILABLE_SPACE",
        "PRIV_IN_UDP_ERRS",
        "IP_FRAG_REAS_ERRORS",
        "PRIV_EFFECTIVE_BANDWIDTH",
        "PRIV_NET_UTILIZATION",
        "PUB_EFFECTIVE_BANDWIDTH",
        "PUB_NET_UTILIZATION",
        "OCSSD_CPU_UTILIZATION",
        "PHYSMEM_UTILIZATION",
        "PHYSMEM_CHANGE_RATE",
        "PHYSMEM_TIME_LEFT"
    ));

    @Override
    public boolean isLastRowValid() {
        return true;
    }

    @Override
    public boolean kpiEnabled() {
        return false ;
    }

    /**
     * Input "a,b" gives " sd.hostname in ('a','b') ". Pieces are not trimmed, so "a, b" yields
     * 'a',' b'. An empty string still produces "in ('')", because split returns one empty piece.
     * Only input made solely of commas, such as ",", yields no pieces and reaches the early
     * return, and that return keeps whatever clause an earlier call stored. A null list throws
     * NullPointerException at split.
     */
    @Override
    public void setTarget(String targetList)
    {
        String[] targets = targetList.split(",");
        StringBuilder buf = new StringBuilder();
        for (String tgt : targets)
        {
            if (buf.length() != 0)
            {
                buf.append(",");
            }
            // quotes inside a host name are doubled so they stay inside the SQL literal
            buf.append("\'").append(tgt.replace("'", "''")).append("\'");
        }
        String targetNodes = buf.toString();
        if (targetNodes == null || targetNodes.isEmpty())
        {
            return;
        }
        targetNodeClause = " sd.hostname in (" + targetNodes +") ";
    }

    @Override
    public ArrayList<String> getDataStreamNames()
    {
        // Returns the shared static list itself, so a caller that changes it changes it for every
        // instance and every later call.
        return dStreamName;
    }

    @Override
    public ArrayList<String> getDataStreamDescs()
    {
        // Hands back the same list as getDataStreamNames, so each stream's description is its
        // name.
        return dStreamName;
    }

    @Override
    public String getSQLNumRows()
    {
        // Binds two parameters, window start then end, and SQL BETWEEN includes both ends. The
        // host clause follows AND, so it must already have been set by setTarget.
        return "select count(*) from CHM.CHMOS_SYSTEM_DATA sd " +
               " where sampletime between ? and ? AND " + targetNodeClause;

    }

    @Override
    public String getSQLStartTime()
    {
        // Same window and host filter as getSQLNumRows; this one returns the earliest sample time
        // inside it.
        return "select min(sampletime) from CHM.CHMOS_SYSTEM_DATA sd " +
               " where sampletime between ? and ? AND " + targetNodeClause;

    }

    @Override
    public String getSQLStopTime()
    {
        // Same window and host filter as getSQLNumRows; this one returns the latest sample time
        // inside it.
        return "select max(sampletime) from CHM.CHMOS_SYSTEM_DATA sd "+
               " where sampletime between ? and ? AND " + targetNodeClause;
    }

    /**
     * Builds one statement of WITH subqueries joined to CHM.CHMOS_SYSTEM_DATA on both sampletime
     * and hostname, ordered by sample time. The host filter is applied to the outer system-data
     * rows and inside protocol_err and mem_rate, whose lag windows read earlier rows of the same
     * host. The device, network, file-system and process subqueries aggregate every host and are
     * narrowed only by the join. net and pe are outer-joined with (+), so a sample lacking only
     * those rows still appears. A sample with no match in db, pub, fs, pd or mr is dropped.
     */
    @Override
    public String getSQLQuery(boolean online)
    {
        String sampletimeClause;
        // Online mode binds one parameter and reads every sample after it. Otherwise two
        // parameters bound a closed window, as in the other SQL getters.
        if (online)
        {
            sampletimeClause = "sd.sampletime > ? ";
        }
        else
        {
            sampletimeClause = "sd.sampletime between ? and ? ";
        }
        // 0x02 + 0x40 = 66. bitand(disk_type,66) = 66 needs both the DISK and ASMDSK bits, so
        // disk_type 67 (0x43) counts as an ASM disk and 64 (0x40 alone) does not.
        int typeAsmDisk = scrfosmioDISK + scrfosmioASMDSK;
        // 0x02 + 0x100 = 258, matched the same way, so a swap device must carry both the DISK and
        // SWAP bits.
        int typeSwapDisk = scrfosmioDISK + scrfosmioSWAP;
        // 0x02 + 0x08 = 10, so a voting disk must carry DISK and VOTING_ONLINE; VOTING_OFFLINE is
        // not part of this mask.
        int typeVoteDisk = scrfosmioDISK + scrfosmioVOTING_ONLINE;
        // The OTHER_* columns take rows whose PARTITION bit is set and that share no bit with the
        // ASM, swap or vote masks. disk_type 4 qualifies, while 68 (0x44) is excluded because
        // bitand(68,66) is 64, not 0.
        int typePartition = scrfosmioPARTITION;

        // In db, every per-type metric except the NUM_DISK counts uses only rows with UTILIZATION
        // above zero, so the counts include idle disks. Byte rates and throughput are summed over
        // the matching disks; latency, queue length, utilization and the time columns are
        // averaged. NVL turns a group with no matching rows into 0. priv_net takes NETWORK_TYPE 1
        // and pub_net takes 0. Each substitutes a fixed default for a zero MAX_THROUGHPUT, so the
        // later effective-bandwidth division never uses zero; 50 over 200 gives 25. fs_data picks
        // rows by the TAG literal and by mount point '/' with MIN, and proc_data sums
        // CPUTIME_PERCENT of ocssd.bin.
        String sql = "WITH db AS \n (SELECT  \n hostname, \n sampletime, \n "+
             "NVL(SUM(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+" "+
             "AND UTILIZATION > 0 THEN BYTES_READ_PERSEC ELSE NULL END),0) ASM_DB_BYTES_READ_PERSEC, \n "+
             "NVL(SUM(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+" "+
             "AND UTILIZATION > 0 THEN BYTES_WRITE_PERSEC ELSE NULL END),0) ASM_DB_BYTES_WRITE_PERSEC, \n "+
             "NVL(AVG(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+" "+
             "AND UTILIZATION > 0 THEN LATENCY ELSE NULL END),0) ASM_DB_LATENCY, \n "+
             "NVL(AVG(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+" "+
             "AND UTILIZATION > 0 THEN QUEUE_LEN ELSE NULL END),0) ASM_DB_QUEUE_LEN, \n "+
             "NVL(AVG(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+" "+
             "AND UTILIZATION > 0 THEN UTILIZATION ELSE NULL END),0) ASM_DB_UTILIZATION, \n "+
             "NVL(SUM(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+" "+
             "AND UTILIZATION > 0 THEN THROUGHPUT ELSE NULL END),0) ASM_DB_THROUGHPUT, \n "+
             "NVL(AVG(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+" "+
             "AND UTILIZATION > 0 THEN SERVICETIME ELSE NULL END),0) ASM_DB_SERVICETIME, \n "+
             "NVL(AVG(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+" "+
             "AND UTILIZATION > 0 THEN TOTALWAITTIME ELSE NULL END),0) ASM_DB_TOTALWAITTIME, \n "+
             "NVL(COUNT(CASE WHEN bitand(disk_type,"+typeAsmDisk+") = "+typeAsmDisk+" "+
             " THEN 'X' ELSE NULL END),0) ASM_DB_NUM_DISK, \n "+
             "NVL(SUM(CASE WHEN bitand(disk_type,"+typePartition+") = "+typePartition+" "+
             "AND bitand(disk_type,"+typeAsmDisk+") =  0 AND bitand(disk_type,"+typeSwapDisk+") =  0 "+
             "AND bitand(disk_type,"+typeVoteDisk+") =  0 AND UTILIZATION > 0 THEN BYTES_READ_PERSEC ELSE NULL END),0) OTHER_BYTES_READ_PERSEC, \n "+
             "NVL(SUM(CASE WHEN bitand(disk_type,"+typePartition+") = "+typePartition+" "+
             "AND bitand(disk_type,"+typeAsmDisk+") =  0 AND bitand(disk_type,"+typeSwapDisk+") =  0 "+
             "AND bitand(disk_type,"+typeVoteDisk+") =  0 AND UTILIZATION > 0 THEN BYTES_WRITE_PERSEC ELSE NULL END),0) OTHER_BYTES_WRITE_PERSEC, \n "+
             "NVL(SUM(CASE WHEN bitand(disk_type,"+typePartition+") = "+typePartition+" "+
             "AND bitand(disk_type,"+typeAsmDisk+") =  0 AND bitand(disk_type,"+typeSwapDisk+") =  0 "+
             "AND bitand(disk_type,"+typeVoteDisk+") =  0 AND UTILIZATION > 0 THEN THROUGHPUT ELSE NULL END),0) OTHER_THROUGHPUT, \n "+
             "NVL(AVG(CASE WHEN bitand(disk_type,"+typeSwapDisk+") = "+typeSwapDisk+" "+
             "AND UTILIZATION > 0 THEN TOTALWAITTIME ELSE NULL END),0) SWAP_DEV_TOTALWAITTIME,\n "+
             "NVL(SUM(CASE WHEN bitand(disk_type,"+typeSwapDisk+") = "+typeSwapDisk+" "+
             "AND UTILIZATION > 0 THEN THROUGHPUT ELSE NULL END),0) SWAP_DEV_THROUGHPUT, \n "+
             "NVL(SUM(CASE WHEN bitand(disk_type,"+typeSwapDisk+") = "+typeSwapDisk+" "+
             "AND UTILIZATION > 0 THEN BYTES_READ_PERSEC ELSE NULL END),0) SWAP_DEV_BYTES_READ_PERSEC, \n "+
             "NVL(SUM(CASE WHEN bitand(disk_type,"+typeSwapDisk+") = "+typeSwapDisk+" "+
             "AND UTILIZATION > 0 THEN BYTES_WRITE_PERSEC ELSE NULL END),0) SWAP_DEV_BYTES_WRITE_PERSEC, \n "+
             "NVL(COUNT(CASE WHEN bitand(disk_type,"+typeVoteDisk+") = "+typeVoteDisk+" "+
             " THEN 'X' ELSE NULL END),0) VOTEDISK_NUM_DISK, \n "+
             "NVL(AVG(CASE WHEN bitand(disk_type,"+typeVoteDisk+") = "+typeVoteDisk+" "+
             "AND UTILIZATION > 0 THEN SERVICETIME ELSE NULL END),0) VOTEDISK_SERVICETIME,\n "+
             "NVL(SUM(CASE WHEN bitand(disk_type,"+typeVoteDisk+") = "+typeVoteDisk+" "+
             "AND UTILIZATION > 0 THEN THROUGHPUT ELSE NULL END),0) VOTEDISK_THROUGHPUT,\n "+
             "NVL(AVG(CASE WHEN bitand(disk_type,"+typeVoteDisk+") = "+typeVoteDisk+" "+
             "AND UTILIZATION > 0 THEN TOTALWAITTIME ELSE NULL END),0) VOTEDISK_TOTALWAITTIME,\n "+
             "NVL(AVG(CASE WHEN bitand(disk_type,"+typeVoteDisk+") = "+typeVoteDisk+" "+
             "AND UTILIZATION > 0 THEN LATENCY ELSE NULL END),0)  VOTEDISK_LATENCY \n "+
             "FROM CHM.CHMOS_DEVICE_DATA GROUP BY sampletime, hostname) \n "+
             ", priv_net AS \n (SELECT \n hostname, \n sampletime, \n "+
             "NVL(SUM(BYTES_IN_PERSEC),0) PRIV_BYTES_IN_PERSEC, \n "+
             "NVL(SUM(BYTES_OUT_PERSEC),0) PRIV_BYTES_OUT_PERSEC, \n "+
             "NVL(SUM(EFFECTIVE_BANDWIDTH),0) PRIV_EFFECTIVE_BANDWIDTH, \n "+
             "NVL(SUM(CASE WHEN MAX_THROUGHPUT=0 THEN 131072000 ELSE MAX_THROUGHPUT END),131072000) PRIV_MAX_THROUGHPUT, \n "+
             "NVL(SUM(TOTAL_ERRORS),0) PRIV_TOTAL_ERRORS, \n "+
             "(NVL(SUM(PKTS_OUTBOUND_DISCARDED),0) + NVL(sum(PKTS_RECV_DISCARDED),0)) PRIV_PKTS_DISCARDED \n "+
             "FROM CHM.CHMOS_NIC_DATA \n WHERE NETWORK_TYPE = 1 \n "+
             "GROUP BY sampletime, hostname)\n , pub_net AS \n "+
             "(SELECT \n hostname, \n sampletime, \n "+
             "NVL(SUM(BYTES_IN_PERSEC),0) PUB_BYTES_IN_PERSEC, \n "+
             "NVL(SUM(BYTES_OUT_PERSEC),0) PUB_BYTES_OUT_PERSEC, \n "+
             "NVL(SUM(EFFECTIVE_BANDWIDTH),0) PUB_EFFECTIVE_BANDWIDTH, \n "+
             "NVL(SUM(CASE WHEN MAX_THROUGHPUT=0 THEN 131072000 ELSE MAX_THROUGHPUT END),131072000) PUB_MAX_THROUGHPUT, \n "+
             "NVL(SUM(TOTAL_ERRORS),0) PUB_TOTAL_ERRORS \n FROM CHM.CHMOS_NIC_DATA \n WHERE NETWORK_TYPE = 0 \n "+
             "GROUP BY sampletime, hostname)\n "+
             ",fs_data AS\n "+
             "(SELECT \n "+
             "sampletime,\n hostname,\n "+
             "NVL(MIN(CASE WHEN TAG='ORACLE_HOME' THEN TOTAL_SPACE ELSE NULL END),0) OH_TOTAL_SPACE,\n "+
             "NVL(MIN(CASE WHEN TAG='ORACLE_HOME' THEN AVAILABLE_SPACE ELSE NULL END),0) OH_AVAILABLE_SPACE , \n "+
             "NVL(MIN(CASE WHEN TAG='ORACLE_HOME' THEN FREE_RESOURCE_PERCENTAGE ELSE NULL END),0) OH_FREE_RESOURCE_PERCENTAGE,\n "+
             "NVL(MIN(CASE WHEN MOUNT_POINT='/'   THEN TOTAL_SPACE ELSE NULL END), 0 ) ROOT_TOTAL_SPACE,\n "+
             "NVL(MIN(CASE WHEN MOUNT_POINT='/'   THEN AVAILABLE_SPACE ELSE NULL END), 0 ) ROOT_AVAILABLE_SPACE , \n "+
             "NVL(MIN(CASE WHEN MOUNT_POINT='/'   THEN FREE_RESOURCE_PERCENTAGE ELSE NULL END), 0 ) ROOT_FREE_RESOURCE_PERCENTAGE \n "+
             "FROM CHM.CHMOS_FILESYSTEM_DATA\n GROUP by sampletime,hostname)\n ,proc_data AS\n "+
             "(SELECT \n sampletime,\n hostname,\n "+
             "NVL(SUM(CASE WHEN PROCESS_NAME  = \'ocssd.bin\' THEN CPUTIME_PERCENT ELSE NULL END),0) OCSSD_CPU_UTILIZATION \n "+
             "FROM CHM.CHMOS_PROCESS_DATA\n GROUP by sampletime,hostname)\n ,protocol_err AS\n "+
             "(SELECT /* FIXME OUTERJOIN */ \n pe1.sampletime sampletime,\n pe1.hostname hostname,\n "+
             "(CASE WHEN pe1.in_udp_errs>pe1.prev_in_udp_errs then (pe1.in_udp_errs-nvl(pe1.prev_in_udp_errs,0)) else 0 end) UDP_IN_ERR_PER_INTERVAL, \n "+
             "(CASE WHEN pe1.reas_fail>pe1.prev_reas_fail then (pe1.reas_fail-pe1.prev_reas_fail) else 0 end)  IP_REAS_FAIL_PER_INTERVAL, \n "+
             "(CASE WHEN pe1.frag_fail>pe1.prev_frag_fail then (pe1.frag_fail-pe1.prev_frag_fail) else 0 end)  IP_FRAG_FAIL_PER_INTERVAL \n "+
              " FROM "+
                " (select sd.sampletime,sd.hostname,sd.in_udp_errs, \n  "+
                " lag(sd.in_udp_errs,1) over (partition by sd.hostname order by sd.sampletime) prev_in_udp_errs, sd.reas_fail, \n  "+
                " lag(sd.reas_fail,1) over (partition by sd.hostname order by sd.sampletime) prev_reas_fail, sd.frag_fail, \n  "+
                " lag(sd.frag_fail,1) over (partition by sd.hostname order by sd.sampletime) prev_frag_fail \n "+
                " FROM CHM.CHMOS_NETPROTOCOL_DATA sd where "+targetNodeClause+" )  pe1 )\n ,mem_rate AS \n "+
             " (SELECT  \n "+
             " sd1.sampletime sampletime, sd1.hostname hostname, \n "+
             " (CASE WHEN sd1.sampletime>sd1.prev_sampletime then ( \n  "+
                 " ((sd1.PHYSMEMFREE+sd1.MEMCACHE)-(sd1.prev_PHYSMEMFREE+sd1.prev_MEMCACHE))/\n   "+
                 " ((sd1.sampletime-sd1.prev_sampletime)*86400))\n  "+
              " ELSE 0 end) PHYSMEMFREE_CHANGE_RATE\n  "+
                " FROM "+
                " (select sd.sampletime,sd.hostname,sd.PHYSMEMFREE, \n   "+
                " lag(sd.PHYSMEMFREE,1) over (partition by sd.hostname order by sd.sampletime) prev_PHYSMEMFREE, sd.MEMCACHE, \n   "+
                " lag(sd.MEMCACHE,1) over (partition by sd.hostname order by sd.sampletime) prev_MEMCACHE, \n   "+
                " lag(sd.sampletime,1) over (partition by sd.hostname order by sd.sampletime) prev_sampletime \n  "+
               " FROM CHM.CHMOS_SYSTEM_DATA sd where "+targetNodeClause+" )  sd1 )\n"+
               " SELECT  \n "+
             "sd.sampletime,\n "+
             "NUM_CPUS,\n "+
             "CPUQUEUELEN,\n "+
             "CPUSYSTEMPERCENT/100,\n "+
             "CPUUSAGEPERCENT/100,\n "+
             "CPUUSERPERCENT/100,\n "+
             "NVL(CPUIOWAITPERCENT/100,0),\n "+
             "DISK_BYTESREAD_PERSEC,\n "+
             "DISK_BYTESWRITE_PERSEC,\n "+
             "DISK_NUMIOS_PERSEC,\n "+
             "NET_BYTESRECV_PERSEC,\n "+
             "NET_BYTESSENT_PERSEC,\n "+
             "NUM_OPENFD,\n "+
             "NUM_PROCS,\n "+
             "(NUM_PROCSONCPU+CPUQUEUELEN),\n "+
             "NUM_RTPROCESS,\n "+
             "PAGESIN,\n "+
             "PAGESOUT,\n "+
             "(PHYSMEMFREE + NVL(MEMCACHE,0)),\n "+
             "NVL(MEMCACHE,0),\n "+
             "SWAPFREE,\n "+
             "NVL(SWAPIN,0),\n "+
             "NVL(SWAPOUT,0),\n "+
             "OTHER_BYTES_READ_PERSEC,\n "+
             "OTHER_BYTES_WRITE_PERSEC,\n "+
             "OTHER_THROUGHPUT,\n "+
             "ASM_DB_BYTES_READ_PERSEC,\n "+
             "ASM_DB_BYTES_WRITE_PERSEC,\n "+
             "ASM_DB_LATENCY,\n "+
             "ASM_DB_QUEUE_LEN/100,\n "+
             "ASM_DB_UTILIZATION,\n "+
             "ASM_DB_THROUGHPUT,\n "+
             "ASM_DB_SERVICETIME,\n "+
             "ASM_DB_TOTALWAITTIME,\n "+
             "ASM_DB_NUM_DISK,\n "+
             "SWAP_DEV_TOTALWAITTIME,\n "+
             "VOTEDISK_THROUGHPUT,\n "+
             "VOTEDISK_TOTALWAITTIME,\n "+
             "VOTEDISK_LATENCY,\n "+
             "VOTEDISK_SERVICETIME,\n "+
             "VOTEDISK_NUM_DISK,\n "+
             "PRIV_BYTES_IN_PERSEC,\n "+
             "PRIV_BYTES_OUT_PERSEC,\n "+
             "PRIV_TOTAL_ERRORS,\n "+
             "PRIV_PKTS_DISCARDED,\n "+
             "PUB_BYTES_IN_PERSEC,\n "+
             "PUB_BYTES_OUT_PERSEC,\n "+
             "PUB_TOTAL_ERRORS,\n "+
             "OH_AVAILABLE_SPACE,\n "+
             "OH_FREE_RESOURCE_PERCENTAGE,\n "+
             "ROOT_TOTAL_SPACE,\n "+
             "ROOT_AVAILABLE_SPACE,\n "+
             "UDP_IN_ERR_PER_INTERVAL,\n "+
             "(IP_REAS_FAIL_PER_INTERVAL + IP_FRAG_FAIL_PER_INTERVAL),\n "+
             "PRIV_EFFECTIVE_BANDWIDTH,\n "+
             "PRIV_EFFECTIVE_BANDWIDTH/PRIV_MAX_THROUGHPUT*100,\n "+
             "PUB_EFFECTIVE_BANDWIDTH,\n "+
             "PUB_EFFECTIVE_BANDWIDTH/PUB_MAX_THROUGHPUT*100,\n "+
             "OCSSD_CPU_UTILIZATION/100,\n "+
             "100-((PHYSMEMFREE + NVL(MEMCACHE,0))/TOTALMEM*100),\n "+
             "PHYSMEMFREE_CHANGE_RATE,\n "+
             "(CASE WHEN PHYSMEMFREE_CHANGE_RATE < 0 THEN (((PHYSMEMFREE + NVL(MEMCACHE,0))/PHYSMEMFREE_CHANGE_RATE)* -1) ELSE 999999 end) \n "+
             "FROM CHM.CHMOS_SYSTEM_DATA sd, \n db db, \n pub_net pub, \n priv_net net, \n fs_data fs,\n "+
             "proc_data pd,\n mem_rate mr,\n protocol_err pe \n "+
             "WHERE "+sampletimeClause+" AND "+ targetNodeClause +
             "\n AND sd.sampletime = db.sampletime\n AND sd.hostname = db.hostname\n "+
             "AND sd.sampletime = net.sampletime(+)\n AND sd.hostname = net.hostname(+)\n "+
             "AND sd.sampletime = pub.sampletime\n AND sd.hostname = pub.hostname\n "+
             "AND sd.sampletime = fs.sampletime\n AND sd.hostname = fs.hostname\n "+
             "AND sd.sampletime = pd.sampletime\n AND sd.hostname = pd.hostname\n "+
             "AND sd.sampletime = mr.sampletime\n AND sd.hostname = mr.hostname\n "+
             "AND sd.sampletime = pe.sampletime (+)\n AND sd.hostname = pe.hostname (+)\n "+
            "ORDER BY sd.sampletime ";
        // In protocol_err, lag reads the previous sample of the same host in time order. A counter
        // of 120 after 100 gives 20, while a drop, such as 5 after 100, gives 0. A first sample,
        // whose previous value is null, also gives 0. mem_rate divides the change in PHYSMEMFREE
        // plus MEMCACHE by the sample gap times 86400, turning a gap measured in days into
        // seconds. With a 30-second gap, a fall from 1000 to 940 gives -2 per second.
        // PHYSMEM_TIME_LEFT is then 940 / -2 * -1 = 470, or 999999 when the rate is zero or
        // positive.
        return sql;
    }
}
